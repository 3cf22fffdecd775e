// Stand-in for Sable: the client settings, written from this project's calls; not the real API.
package dev.ryanhcode.sable;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SableClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.DoubleValue INTERPOLATION_DELAY = BUILDER.defineInRange("interpolationDelay", 2.0D, 0.0D, 20.0D);
    public static final ModConfigSpec SPEC = BUILDER.build();

    private SableClientConfig() {
    }
}
