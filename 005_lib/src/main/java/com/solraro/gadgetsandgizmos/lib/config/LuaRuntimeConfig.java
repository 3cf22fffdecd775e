/*
 * Defines a config spec under lua for the engine choice and LuaJ terminal and monitor sizes, with
 * accessors that fall back to built-in numbers until the spec is loaded. runtime and
 * useComputerCraft decide the engine. terminalSize and monitorSize pass their chosen dimensions
 * through ScriptTerminalSize.fit. The fallbacks in the accessors (51, 19 and 0) repeat the
 * defineInRange defaults, so they must change together.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminalSize;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * Lua engine selection and LuaJ terminal size defaults.
 *
 * <p>Terminal dimensions are bounded together in {@link ScriptTerminalSize}.
 */
public final class LuaRuntimeConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Runtime> RUNTIME;
    public static final ModConfigSpec.IntValue TERMINAL_WIDTH;
    public static final ModConfigSpec.IntValue TERMINAL_HEIGHT;
    public static final ModConfigSpec.IntValue MONITOR_WIDTH;
    public static final ModConfigSpec.IntValue MONITOR_HEIGHT;

    static {
        var builder = new ModConfigSpec.Builder();
        builder.comment(
                "Lua runtime selection and LuaJ terminal defaults.",
                "LuaJ sizes are bounded to 160 columns, 80 rows and 8192 cells."
        ).push("lua");

        RUNTIME = builder.comment(
                "Lua Runtime: CC_TWEAKED_AUTO uses CC:Tweaked when installed, otherwise LuaJ.",
                "LUAJ always uses LuaJ (Internal), even when CC:Tweaked is installed. Restart the world to apply."
        )
                .translation("gadgetsngizmos.configuration.lua.runtime")
                .worldRestart()
                .defineEnum("runtime", Runtime.CC_TWEAKED_AUTO);

        TERMINAL_WIDTH = builder
                .comment("Default terminal columns for new LuaJ instances. CC:Tweaked defaults to 51.")
                .defineInRange("terminalWidth", 51,
                        1, ScriptTerminalSize.MAX_WIDTH);

        TERMINAL_HEIGHT = builder
                .comment("Default terminal rows for new LuaJ instances. CC:Tweaked defaults to 19.")
                .defineInRange("terminalHeight", 19,
                        1, ScriptTerminalSize.MAX_HEIGHT);

        // Zero is inside the range on purpose, because monitorSize treats it as "keep the computed
        // size".
        MONITOR_WIDTH = builder
                .comment("Override LuaJ monitor columns at text scale 1. Zero uses the host's normal CC:Tweaked display sizing.")
                .defineInRange("monitorWidth", 0, 0, ScriptTerminalSize.MAX_WIDTH);

        MONITOR_HEIGHT = builder
                .comment("Override LuaJ monitor rows at text scale 1. Zero uses the host's normal CC:Tweaked display sizing.")
                .defineInRange("monitorHeight", 0, 0, ScriptTerminalSize.MAX_HEIGHT);
        builder.pop();
        SPEC = builder.build();
    }

    private LuaRuntimeConfig() {}

    public enum Runtime implements TranslatableEnum {
        CC_TWEAKED_AUTO,
        LUAJ;

        @Override
        public Component getTranslatedName() {
            // Each constant maps to its own key, for example
            // "gadgetsngizmos.configuration.lua.runtime.LUAJ".
            return Component.translatable("gadgetsngizmos.configuration.lua.runtime." + name());
        }
    }

    public static Runtime runtime() {
        // Before loading, the automatic choice is assumed.
        return SPEC.isLoaded() ? RUNTIME.get() : Runtime.CC_TWEAKED_AUTO;
    }

    public static boolean useComputerCraft() {
        // CC:Tweaked is used only when the setting is automatic and the "computercraft" mod is
        // loaded; LUAJ always gives false.
        return runtime() == Runtime.CC_TWEAKED_AUTO && ModList.get().isLoaded("computercraft");
    }

    public static ScriptTerminalSize terminalSize() {
        // 51 and 19 repeat the configured defaults so an unloaded spec sizes terminals the same
        // way.
        int width = SPEC.isLoaded() ? TERMINAL_WIDTH.get() : 51;
        int height = SPEC.isLoaded() ? TERMINAL_HEIGHT.get() : 19;
        return ScriptTerminalSize.fit(width, height);
    }

    /**
     * A non-zero configured dimension replaces the given one; zero keeps it.
     */
    public static ScriptTerminalSize monitorSize(int computedWidth, int computedHeight) {
        // Worked case: computed width 39 with monitorWidth 0 stays 39, while monitorWidth 100
        // replaces it with 100; either result still passes through fit.
        int configuredWidth = SPEC.isLoaded() ? MONITOR_WIDTH.get() : 0;
        int configuredHeight = SPEC.isLoaded() ? MONITOR_HEIGHT.get() : 0;
        return ScriptTerminalSize.fit(
                configuredWidth == 0 ? computedWidth : configuredWidth,
                configuredHeight == 0 ? computedHeight : configuredHeight
        );
    }
}
