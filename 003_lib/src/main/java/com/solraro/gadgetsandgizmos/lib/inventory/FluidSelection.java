/*
 * Turns player-typed text into a fluid registry id string, where an empty string means any fluid
 * and an empty Optional means no match. resolve first accepts a registered, non-empty fluid id as
 * written. Failing that, it matches a display name, ignoring case, in either the current language
 * or English. Names come from a static table that is built under the class lock from each source
 * fluid in the registry, and rebuilt whenever the active Language instance changes. English names
 * are read from each namespace's bundled en_us.json on first use and kept for the life of the
 * class.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidSelection {
    public static final String ANY = "Any";
    /**
     * English lang tables keyed by namespace, each mapping a translation key to its English text;
     * englishName fills them lazily and nothing clears them.
     */
    private static final Map<String, Map<String, String>> ENGLISH = new HashMap<>();

    /**
     * Maps a lowercased display name to a fluid id; an empty id marks a name shared by two
     * different fluids.
     */
    private static Map<String, String> names;
    private static Language language;

    private FluidSelection() {}

    public static Optional<String> resolve(String value) {
        var text = value == null ? "" : value.strip();
        if (text.isEmpty() || ANY.equalsIgnoreCase(text)) return Optional.of("");

        var id = ResourceLocation.tryParse(text);
        if (id != null && BuiltInRegistries.FLUID.containsKey(id) && BuiltInRegistries.FLUID.get(id) != Fluids.EMPTY) {
            return Optional.of(id.toString());
        }
        // Text containing a colon that did not name a registered fluid counts as a failed id, not
        // as a name.
        if (text.contains(":")) return Optional.empty();

        synchronized (FluidSelection.class) {
            // The identity comparison means a reload that installs a new Language instance forces
            // the name table to be rebuilt.
            if (names == null || language != Language.getInstance()) {
                language = Language.getInstance();
                names = new HashMap<>();
                for (var fluid : BuiltInRegistries.FLUID) {
                    // Skips the empty fluid and any flowing variant whose source is another fluid,
                    // so names only ever lead to source fluids.
                    if (fluid == Fluids.EMPTY || fluid instanceof FlowingFluid flowing && flowing.getSource() != fluid) continue;
                    var key = BuiltInRegistries.FLUID.getKey(fluid).toString();
                    var name = new FluidStack(fluid, 1).getHoverName();
                    addName(name.getString(), key);
                    addName(englishName(name), key);
                }
            }

            var resolved = names.get(text.toLowerCase(Locale.ROOT));
            // An empty string here marks an ambiguous name, so it resolves to nothing rather than
            // to one of the candidates.
            return resolved == null || resolved.isEmpty() ? Optional.empty() : Optional.of(resolved);
        }
    }

    private static void addName(String name, String id) {
        // The first id for a name is kept; a different id arriving later turns the entry empty,
        // and it stays empty because empty never equals a later id.
        names.merge(name.strip().toLowerCase(Locale.ROOT), id, (first, next) -> first.equals(next) ? first : "");
    }

    /**
     * Takes the namespace as the part of the translation key between its first and second dots, so
     * key a.b.c reads namespace b's table. Non-translatable names, keys with fewer than two dots
     * and keys missing from the table fall back to the name's current text.
     */
    static String englishName(Component name) {
        if (!(name.getContents() instanceof TranslatableContents translation)) return name.getString();

        var key = translation.getKey();
        var start = key.indexOf('.');
        var end = key.indexOf('.', start + 1);
        if (start < 0 || end < 0) return name.getString();

        var namespace = key.substring(start + 1, end);
        return ENGLISH.computeIfAbsent(namespace, FluidSelection::loadEnglish).getOrDefault(key, name.getString());
    }

    private static Map<String, String> loadEnglish(String namespace) {
        var values = new HashMap<String, String>();
        // The file is looked up through this class's loader, and a missing file yields an empty
        // table.
        try (var stream = FluidSelection.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (stream == null) return Map.of();
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                    // Only string values are kept; nested objects, numbers and other non-string
                    // entries are skipped.
                    if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) return;
                    values.put(entry.getKey(), entry.getValue().getAsString());
                });
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Any read or parse failure is swallowed, and the table keeps whatever entries were read
        // before it, possibly none.
        return Map.copyOf(values);
    }
}
