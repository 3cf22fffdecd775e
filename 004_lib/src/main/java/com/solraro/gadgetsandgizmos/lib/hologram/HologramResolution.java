/*
 * Picks a level of detail, from 0 finest to 3 coarsest, based on how many screen pixels one block
 * covers. Each constant has its own pixel threshold, and a hysteresis band keeps the choice from
 * flickering.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

public enum HologramResolution {

    FULL(0),
    HIGH(2),
    MEDIUM(4),
    LOW(8);

    private final double pixels;

    HologramResolution(double pixels) {
        this.pixels = pixels;
    }

    public int level(double blockPixels, int prev) {
        // FULL always gives 0, and so does a NaN or negative size for any setting.
        if (this == FULL || Double.isNaN(blockPixels) || blockPixels < 0) return 0;

        // lowest LOD allowed for this resolution
        int minimum = (this == LOW) ? 2 : (this == MEDIUM) ? 1 : 0;

        if (!Double.isFinite(blockPixels)) return minimum;

        // dead band: if size is within ±20% of the previous range, keep last frame's LOD
        if (prev >= minimum && prev <= 3) {
            // The band for prev runs from pixels/2^prev to pixels/2^(prev-1), open-ended at levels
            // 3 and 0. For example, HIGH with prev 1 stays at 1 for sizes 0.8 to 2.4. A prev
            // outside minimum..3 skips this check.
            double lo = (prev == 3) ? 0 : pixels / (1 << prev);
            double hi = (prev == 0) ? Double.POSITIVE_INFINITY : pixels / (1 << (prev - 1));
            if (blockPixels >= lo * 0.8 && blockPixels <= hi * 1.2) return prev;
        }

        if (blockPixels > pixels) return minimum;

        // For a fresh choice, a size above pixels gives the minimum, above half gives 1, above a
        // quarter gives 2, and anything else gives 3, never below the minimum. For example, HIGH
        // at 0.7 pixels gives 2.
        int lod = 3;
        if (blockPixels > pixels / 2) lod = 1;
        else if (blockPixels > pixels / 4) lod = 2;

        return Math.max(minimum, lod);
    }
}
