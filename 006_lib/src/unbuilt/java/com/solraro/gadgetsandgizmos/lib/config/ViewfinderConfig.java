/*
 * Builds a spec with two booleans in a camera section: the frame defaults on and the grid off.
 * Each toggle flips its value and saves the spec straight away.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Camcorder viewfinder preferences. */
public final class ViewfinderConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue FRAME;
    public static final ModConfigSpec.BooleanValue GRID;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("camera");
        FRAME = builder.comment("Show the camcorder frame while controlling a camera.")
                .define("showFrame", true);
        GRID = builder.comment("Show a rule-of-thirds grid while controlling a camera.")
                .define("showGrid", false);
        builder.pop();
        SPEC = builder.build();
    }

    private ViewfinderConfig() {
    }

    public static void toggleFrame() {
        // Saving right after the set writes the flipped value out rather than leaving it only in
        // memory.
        FRAME.set(!FRAME.get());
        SPEC.save();
    }

    public static void toggleGrid() {
        GRID.set(!GRID.get());
        SPEC.save();
    }
}
