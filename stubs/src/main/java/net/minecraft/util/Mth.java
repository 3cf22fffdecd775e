// Stand-in for Minecraft: small math helpers, written from this project's calls; not the real API.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The smallest int not below the value. */
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    /** The smallest n with 2^n >= value (0 for 1 and below). */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /**
     * Computed exactly with Math.sin here, whereas the game's Mth.sin reads a precomputed lookup
     * table, so its results are slightly coarser.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    /**
     * Also exact with Math.cos here, unlike the game's table-based Mth.cos.
     */
    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    public static double wrapDegrees(double value) {
        double d = value % 360.0D;
        if (d >= 180.0D) {
            d -= 360.0D;
        }
        if (d < -180.0D) {
            d += 360.0D;
        }
        return d;
    }
}
