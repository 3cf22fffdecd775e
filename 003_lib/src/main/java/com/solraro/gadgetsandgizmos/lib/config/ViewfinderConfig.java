/*
 * Defines a "camera" config section with global frame and grid toggles and a string list of
 * per-source settings. Lookups for a camera source parse that list into a shared
 * ViewfinderPreferences, re-parsing only when the config returns a different list instance.
 * Sources with no stored entry fall back to the global values. Every toggle saves the spec
 * immediately, and per-source toggles rewrite the whole list first.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewfinderPreferences;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Viewfinder overlay toggles, both global defaults and per camera source.
 */
public final class ViewfinderConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue FRAME;
    public static final ModConfigSpec.BooleanValue GRID;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> SOURCES;
    private static final ViewfinderPreferences PREFERENCES = new ViewfinderPreferences();
    /**
     * The last list instance parsed into PREFERENCES, compared by reference rather than by
     * content.
     */
    private static List<? extends String> loaded;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.push("camera");
        FRAME = builder.comment("Show the camcorder frame while controlling a camera.")
                .define("showFrame", true);
        GRID = builder.comment("Show a rule-of-thirds grid while controlling a camera.")
                .define("showGrid", false);
        SOURCES = builder.comment("Independent frame and grid settings for each camera source.")
                .defineListAllowEmpty("sources", List.of(), entry -> entry instanceof String);
        builder.pop();
        SPEC = builder.build();
    }

    private ViewfinderConfig() {
    }

    public static void toggleFrame() {
        // Flips the global value and writes the file straight away.
        FRAME.set(!FRAME.get());
        SPEC.save();
    }

    public static void toggleGrid() {
        GRID.set(!GRID.get());
        SPEC.save();
    }

    public static boolean frame(ViewReference source) {
        return settings(source).frame();
    }

    public static boolean grid(ViewReference source) {
        return settings(source).grid();
    }

    public static void toggleFrame(ViewReference source) {
        // A null source is ignored rather than stored.
        if (source == null) {
            return;
        }
        var value = settings(source);
        // Stores both values, including the unchanged grid flag, taken from the effective
        // settings, which may be the global defaults.
        save(source, new ViewfinderPreferences.Settings(!value.frame(), value.grid()));
    }

    public static void toggleGrid(ViewReference source) {
        if (source == null) {
            return;
        }
        var value = settings(source);
        save(source, new ViewfinderPreferences.Settings(value.frame(), !value.grid()));
    }

    private static ViewfinderPreferences.Settings settings(ViewReference source) {
        var sources = SOURCES.get();
        // Re-parses only when the config hands back a different list object, for example after a
        // reload.
        if (loaded != sources) {
            PREFERENCES.read(sources);
            loaded = sources;
        }
        return PREFERENCES.get(source, new ViewfinderPreferences.Settings(FRAME.get(), GRID.get()));
    }

    private static void save(ViewReference source, ViewfinderPreferences.Settings settings) {
        PREFERENCES.set(source, settings);
        // Kept as loaded, so if the config later returns this same instance, settings() skips
        // parsing it again.
        loaded = PREFERENCES.write();
        SOURCES.set(loaded);
        SPEC.save();
    }
}
