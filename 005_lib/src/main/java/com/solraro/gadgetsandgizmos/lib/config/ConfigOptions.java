/*
 * Exposes the live values of every registered mod config as plain strings for browsing and
 * comparison. mods and types list what exists, and tree walks each config's root into nested
 * section Nodes and leaf Options. children descends that tree by dot path, while option and
 * matches look one path up directly. All lookups go through configs, which filters a mod's configs
 * by lower-case type name, and root, which prefers the spec's value tree over the loaded file.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeSet;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only access to effective NeoForge config values of registered mod configs.
 */
public final class ConfigOptions {
    /**
     * Display order for type names; types keeps only the ones present, so its result follows this
     * order rather than the order the configs were registered in.
     */
    public static final List<String> TYPES = List.of("client", "common", "server", "startup");

    public record Option(
            String path,
            String value,
            String fallback,
            List<String> allowed,
            String comment
    ) {}

    public record Node(
            String name,
            String path,
            @Nullable Option option,
            List<Node> children
    ) {
        /**
         * A node without an option is a section; leaves built by nodes always carry an option and
         * have no children.
         */
        public boolean section() { return option == null; }

        @Nullable
        public Option option() { return option; }
    }

    private ConfigOptions() {}

    public static List<String> mods() {
        // The TreeSet drops mods that own several config types and sorts the ids alphabetically.
        var res = new TreeSet<String>();
        for (var type : ModConfig.Type.values())
            for (var config : ModConfigs.getConfigSet(type)) res.add(config.getModId());
        return List.copyOf(res);
    }

    public static String name(String mod) {
        return ModList.get().getModContainerById(mod)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(mod);
    }

    public static List<String> types(String mod) {
        // Passing null as the type selects every config of the mod.
        var found = configs(mod, null).stream().map(config -> typeName(config.getType())).toList();
        return TYPES.stream().filter(found::contains).toList();
    }

    public static List<Node> tree(String mod, String type) {
        var res = new ArrayList<Node>();
        for (var config : configs(mod, type)) {
            var root = root(config);
            // Several configs of the same mod and type are concatenated; a config with neither a
            // value spec nor a loaded file is skipped.
            if (root != null) res.addAll(nodes(root, ""));
        }
        return List.copyOf(res);
    }

    public static List<Node> children(String mod, String type, String path) {
        var nodes = tree(mod, type);
        if (path == null || path.isBlank()) return nodes;
        // Each dot-separated part must name a section at the current level, so "lua.network"
        // enters lua and then its network child; a missing part or a leaf gives an empty list.
        for (var part : path.split("\\.")) {
            var found = nodes.stream()
                    .filter(node -> node.name().equals(part) && node.section())
                    .findFirst();
            if (found.isEmpty()) return List.of();
            nodes = found.get().children();
        }
        return nodes;
    }

    public static Optional<Option> option(String mod, String type, String path) {
        if (path == null || path.isBlank()) return Optional.empty();
        var parts = List.of(path.split("\\."));
        for (var config : configs(mod, type)) {
            var root = root(config);
            var entry = root == null ? null : root.getRaw(parts);
            // Sections and missing keys fall through to the mod's next config of that type; the
            // first leaf found wins.
            if (entry == null || entry instanceof UnmodifiableConfig) continue;
            return Optional.of(option(path, entry));
        }
        return Optional.empty();
    }

    public static boolean matches(String mod, String type, String path, String expected) {
        var found = option(mod, type, path);
        if (found.isEmpty()) return false;
        // Checks go in order: exact text after stripping, then case-insensitive only for boolean
        // or enum options, then numeric equality; anything else that doesn't match is false.
        var actual = found.get().value().strip();
        var wanted = expected == null ? "" : expected.strip();
        if (actual.equals(wanted)) return true;
        if (!found.get().allowed().isEmpty()) return actual.equalsIgnoreCase(wanted);
        try {
            // compareTo ignores scale, so "1.0" matches "1", which BigDecimal.equals would reject.
            return new BigDecimal(actual).compareTo(new BigDecimal(wanted)) == 0;
        } catch (NumberFormatException err) {
            return false;
        }
    }

    private static List<ModConfig> configs(String mod, @Nullable String type) {
        // A null or blank mod id yields no configs instead of a lookup.
        if (mod == null || mod.isBlank()) return List.of();
        return ModConfigs.getModConfigs(mod).stream()
                .filter(config -> type == null || typeName(config.getType()).equals(type))
                .toList();
    }

    private static String typeName(ModConfig.Type type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    private static @Nullable UnmodifiableConfig root(ModConfig config) {
        // A ModConfigSpec's value tree holds ConfigValue objects that option(path, entry) reads
        // with defaults and comments; other specs fall back to the loaded raw values, or null if
        // nothing is loaded.
        if (config.getSpec() instanceof ModConfigSpec spec) return spec.getValues();
        var loaded = config.getLoadedConfig();
        return loaded == null ? null : loaded.config();
    }

    private static List<Node> nodes(UnmodifiableConfig section, String prefix) {
        var res = new ArrayList<Node>();
        for (var item : section.entrySet()) {
            var name = item.getKey();
            // Paths build up from the root with dots, for example "lua", then "lua.network", then
            // "lua.network.allowLocalConnections".
            var path = prefix.isEmpty() ? name : prefix + "." + name;
            var entry = item.getValue();
            if (entry instanceof UnmodifiableConfig child) {
                res.add(new Node(name, path, null, nodes(child, path)));
            } else {
                res.add(new Node(name, path, option(path, entry), List.of()));
            }
        }
        return List.copyOf(res);
    }

    private static Option option(String path, Object entry) {
        if (entry instanceof ModConfigSpec.ConfigValue<?> value) {
            Object fallback = value.getDefault();
            Object current;
            // If reading the value throws IllegalStateException, the default is reported as the
            // current value.
            try {
                current = value.get();
            } catch (IllegalStateException err) {
                current = fallback;
            }
            var spec = value.getSpec();
            return new Option(
                    path,
                    text(current),
                    text(fallback),
                    allowed(fallback, spec == null ? null : spec.getClazz()),
                    spec == null || spec.getComment() == null ? "" : spec.getComment().strip()
            );
        }
        // Raw entries have no separate default or comment, so the value doubles as the fallback.
        return new Option(path, text(entry), text(entry), allowed(entry, null), "");
    }

    private static List<String> allowed(Object sample, @Nullable Class<?> clazz) {
        // Booleans offer "true" and "false" and enums list their constant names; every other type
        // gets an empty list, which matches treats as free-form.
        if (sample instanceof Boolean || clazz == Boolean.class) return List.of("true", "false");
        // getDeclaringClass still finds the enum type for constants that have their own bodies.
        Class<?> enumType = sample instanceof Enum<?> value ? value.getDeclaringClass() : null;
        if (enumType == null && clazz != null && clazz.isEnum()) enumType = clazz;
        if (enumType == null) return List.of();
        return Arrays.stream(enumType.getEnumConstants()).map(constant -> ((Enum<?>) constant).name()).toList();
    }

    private static String text(Object raw) {
        if (raw == null) return "";
        // Enums use name() rather than toString, so the text lines up with the allowed list.
        return raw instanceof Enum<?> named ? named.name() : String.valueOf(raw);
    }
}
