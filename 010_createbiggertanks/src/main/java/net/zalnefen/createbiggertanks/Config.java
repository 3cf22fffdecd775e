/*
 * Builds a NeoForge config spec with two bounded integer settings: tank width in a "tanks" section
 * and boiler level in a "boilers" section. Static getters expose them to the rest of the mod. Each
 * getter returns Create's standard value until the spec is loaded, and the stored value after
 * that.
 */
package net.zalnefen.createbiggertanks;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue MAX_TANK_WIDTH;
    private static final ModConfigSpec.IntValue MAX_BOILER_LEVEL;

    private static final int VANILLA_WIDTH = 3;
    private static final int HARD_MAX_WIDTH = 50;
    private static final int DEFAULT_WIDTH = 50;
    private static final int VANILLA_BOILER_LEVEL = 18;
    private static final int HARD_MAX_BOILER_LEVEL = 256;
    private static final int DEFAULT_BOILER_LEVEL = 100;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Bigger Tanks settings").push("tanks");

        // Accepts 3 to 50 and defaults to 50, so a new config already allows the widest tanks.
        MAX_TANK_WIDTH = builder
                .comment("Maximum fluid tank width and length.",
                        "Set this to 3 for Create's standard 3x3 limit.", "Tank height is set by Create's fluidTankMaxHeight option.")
                .defineInRange("maxTankWidth", DEFAULT_WIDTH, VANILLA_WIDTH, HARD_MAX_WIDTH);

        builder.pop();

        builder.comment("Bigger Boilers settings").push("boilers");

        // Accepts 18 to 256 and defaults to 100, so boilers can pass the standard 18 levels out of
        // the box.
        MAX_BOILER_LEVEL = builder
                .comment("Maximum level for Create steam boilers.",
                        "Set this to " + VANILLA_BOILER_LEVEL + " for Create's standard limit.",
                        "High values need a lot of heaters and engines and may hurt performance.")
                .defineInRange("maxBoilerLevel", DEFAULT_BOILER_LEVEL, VANILLA_BOILER_LEVEL, HARD_MAX_BOILER_LEVEL);

        builder.pop();

        SPEC = builder.build();
    }

    private Config() {}

    public static int getMaxTankWidth() {
        // Fall back to Create's standard width until the config is loaded
        if (!SPEC.isLoaded()) return VANILLA_WIDTH;

        return MAX_TANK_WIDTH.get();
    }

    public static int getMaxBoilerLevel() {
        // Same fallback as the width getter: 18 is returned until the spec is loaded.
        if (!SPEC.isLoaded()) return VANILLA_BOILER_LEVEL;

        return MAX_BOILER_LEVEL.get();
    }
}
