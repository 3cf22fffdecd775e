// Stand-in for Minecraft: the set of enabled experimental features (the stand-in enables every item), written from this project's calls; not the real API.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
