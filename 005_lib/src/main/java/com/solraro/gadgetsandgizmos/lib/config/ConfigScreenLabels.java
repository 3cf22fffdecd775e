/*
 * Produces readable labels for config screen translation keys of registered mods. register adds
 * ids to a concurrent set. label accepts only keys shaped "<modid>.configuration.<name>" with a
 * single-segment name, and hands the name to humanize. A null from label means the key is left to
 * other handling.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Humanizes raw config keys only when they belong to the configuration
 * translation keys of a registered mod.
 */
public final class ConfigScreenLabels {
    private static final String CONFIGURATION = ".configuration.";
    private static final Set<String> MOD_IDS = ConcurrentHashMap.newKeySet();
    private static final Set<String> ACRONYMS = Set.of(
            "acc", "scm", "cpu", "ram", "ssd", "hud", "gui", "ui", "id", "fps",
            "rpm", "rgb", "url", "cc", "lod", "nbt", "api"
    );

    private ConfigScreenLabels() {}

    public static void register(String modId) {
        // Only lowercase letters, digits, underscores, dots and hyphens pass; null, empty or
        // anything else throws.
        if (modId == null || !modId.matches("[a-z0-9_.-]+"))
            throw new IllegalArgumentException("A config label owner must be a mod id");
        MOD_IDS.add(modId);
    }

    public static @Nullable String label(@Nullable String key) {
        if (key == null || MOD_IDS.isEmpty()) return null;
        var separator = key.indexOf(CONFIGURATION);
        // A marker at index 0 has no owner, so it is rejected; the text before the first marker
        // must be a registered id.
        if (separator <= 0 || !MOD_IDS.contains(key.substring(0, separator))) return null;
        var name = key.substring(separator + CONFIGURATION.length());
        // Nested names are refused:
        // "gadgetsngizmos.configuration.lua.network.allowLocalConnections" leaves
        // "lua.network.allowLocalConnections", which contains a dot, so the result is null.
        if (name.isEmpty() || name.contains(".") || "title".equals(name)) return null;
        return humanize(name);
    }

    public static String humanize(String name) {
        // Traced for "HUDScale2": the first rule needs a lowercase letter or digit before a
        // capital and skips it, the second gives "HUD Scale2", and the third gives "HUD Scale 2".
        var spaced = name
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                .replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2")
                .replaceAll("([A-Za-z])([0-9])", "$1 $2")
                .replace('_', ' ')
                .replace('-', ' ')
                .strip();
        var res = new StringBuilder();
        for (var word : spaced.split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!res.isEmpty()) res.append(' ');
            var lower = word.toLowerCase(Locale.ROOT);
            // Listed acronyms become fully upper case, as "hud" does to "HUD"; other words only
            // get their first letter capitalized and keep the rest as typed.
            res.append(ACRONYMS.contains(lower)
                    ? lower.toUpperCase(Locale.ROOT)
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return res.toString();
    }
}
