/*
 * Defines the lua config section for LuaJ terminal and monitor sizes. It also turns the stored
 * values into sizes through ScriptTerminalSize.fit. Before the spec is loaded, both methods use
 * the defined defaults instead of reading the values.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminalSize;

import net.neoforged.neoforge.common.ModConfigSpec;

/** LuaJ terminal and monitor dimensions. */
public final class LuaRuntimeConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue TERMINAL_WIDTH;
    public static final ModConfigSpec.IntValue TERMINAL_HEIGHT;
    public static final ModConfigSpec.IntValue MONITOR_WIDTH;
    public static final ModConfigSpec.IntValue MONITOR_HEIGHT;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("LuaJ character dimensions; terminal.attach() or term.attach() still controls visibility.",
                "Sizes are bounded to 160 columns, 80 rows and 8192 cells.")
                .push("lua");
        TERMINAL_WIDTH = builder.comment("Default terminal columns for new LuaJ instances. CC:Tweaked defaults to 51.")
                .defineInRange("terminalWidth", 51, 1, 160);
        TERMINAL_HEIGHT = builder.comment("Default terminal rows for new LuaJ instances. CC:Tweaked defaults to 19.")
                .defineInRange("terminalHeight", 19, 1, 80);
        MONITOR_WIDTH = builder.comment("Override LuaJ monitor columns at text scale 1. Zero uses the host's normal CC:Tweaked display sizing.")
                .defineInRange("monitorWidth", 0, 0, 160);
        MONITOR_HEIGHT = builder.comment("Override LuaJ monitor rows at text scale 1. Zero uses the host's normal CC:Tweaked display sizing.")
                .defineInRange("monitorHeight", 0, 0, 80);
        builder.pop();
        SPEC = builder.build();
    }

    private LuaRuntimeConfig() {}

    public static ScriptTerminalSize terminalSize() {
        // The fallbacks 51 and 19 repeat the defined defaults, so sizes do not change when the
        // config loads with untouched values.
        return ScriptTerminalSize.fit(
                SPEC.isLoaded() ? TERMINAL_WIDTH.get() : 51,
                SPEC.isLoaded() ? TERMINAL_HEIGHT.get() : 19);
    }

    public static ScriptTerminalSize monitorSize(int width, int height) {
        int columns = SPEC.isLoaded() ? MONITOR_WIDTH.get() : 0;
        int rows = SPEC.isLoaded() ? MONITOR_HEIGHT.get() : 0;
        // Each axis overrides the host size on its own. With monitorWidth 0 and monitorHeight 40,
        // a host size of 39 by 26 becomes fit(39, 40).
        return ScriptTerminalSize.fit(columns == 0 ? width : columns, rows == 0 ? height : rows);
    }
}
