/*
 * Vertical block range for sampling a hologram, with minY inclusive and maxY exclusive. A surface
 * slice keeps everything from just below the ground up to the top; otherwise the slice is a
 * cutaway of fixed depth. SURFACE uses the full int range as a marker that the sampler resolves
 * per chunk.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

public record HologramSlice(int minY, int maxY, boolean surface) {
    public static final HologramSlice SURFACE = new HologramSlice(Integer.MIN_VALUE, Integer.MAX_VALUE, true);
    public static final int CUTAWAY_DEPTH = 64;
    public static final int SURFACE_DEPTH = 10;
    public static final int SURFACE_PRE_OFFSET = 11;

    public HologramSlice {
        // Empty or inverted ranges are rejected.
        if (minY >= maxY) throw new IllegalArgumentException("Invalid hologram height range");
    }

    public static HologramSlice at(double averageY, int offset) {
        if (offset == 0) return surface(averageY, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // A nonzero offset gives a 64-block cutaway ending at the floored average plus offset,
        // e.g. average 70.6 with offset -5 gives 1 to 65.
        int top = (int) Math.floor(averageY) + offset;
        return new HologramSlice(top - CUTAWAY_DEPTH, top, false);
    }

    public static HologramSlice surface(double averageY, int minBuildHeight, int maxBuildHeight) {
        if (minBuildHeight >= maxBuildHeight) throw new IllegalArgumentException("Invalid world height range");
        // The surface slice starts 11 blocks below the floored average (64.3 gives 53) and is
        // clamped into the build height. A non-finite average falls back to the build floor.
        double surface = Double.isFinite(averageY) ? Math.floor(averageY) - SURFACE_PRE_OFFSET : minBuildHeight;
        int minY = (int) Math.clamp(surface, minBuildHeight, maxBuildHeight - 1);
        return new HologramSlice(minY, maxBuildHeight, true);
    }

    public boolean contains(double y) {
        return y >= minY && y < maxY;
    }

    public static double projectionOriginY(double averageY, int offset) {
        // Offset 0 lowers the origin by the same 11 blocks that surface() drops below the average.
        return averageY + offset - (offset == 0 ? SURFACE_PRE_OFFSET : 0);
    }
}
