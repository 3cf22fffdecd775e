// Stand-in for Minecraft: small math helpers, written from this project's calls; not the real API.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The smallest int not below the value. */
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
