// Stand-in for Sable: its common config values, written from this project's calls; not the real API.
package dev.ryanhcode.sable;

public final class SableConfig {
    private static final net.neoforged.neoforge.common.ModConfigSpec.Builder BUILDER = new net.neoforged.neoforge.common.ModConfigSpec.Builder();
    /** How far (blocks) clients track sub-levels. */
    public static final net.neoforged.neoforge.common.ModConfigSpec.DoubleValue SUB_LEVEL_TRACKING_RANGE =
            BUILDER.defineInRange("subLevelTrackingRange", 320.0, 16.0, 4096.0);
    public static final net.neoforged.neoforge.common.ModConfigSpec SPEC = BUILDER.build();

    static {
        // Sable's own mod loads its config; the stand-in loads it with its defaults.
        SPEC.load();
    }

    private SableConfig() {
    }
}
