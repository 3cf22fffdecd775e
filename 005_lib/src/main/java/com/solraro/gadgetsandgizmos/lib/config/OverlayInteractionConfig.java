/*
 * Holds one overlay flag for cursor-following hints, with a getter and a setter that saves the
 * change through the spec.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Overlay interaction presentation options. */
public final class OverlayInteractionConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue CURSOR_HINTS;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.push("overlay");
        CURSOR_HINTS = builder
                .comment("Show cursor-following help in overlay interaction and edit screens.")
                .translation("gadgetsngizmos.configuration.overlay.showCursorHints")
                .define("showCursorHints", true);
        builder.pop();
        SPEC = builder.build();
    }

    private OverlayInteractionConfig() {}

    public static boolean cursorHints() {
        // Reads the value with no load check, unlike the Lua config accessors.
        return CURSOR_HINTS.get();
    }

    public static void cursorHints(boolean visible) {
        // The value is set before save, so the save writes the new choice; reversing the order
        // would save the old value.
        CURSOR_HINTS.set(visible);
        SPEC.save();
    }
}
