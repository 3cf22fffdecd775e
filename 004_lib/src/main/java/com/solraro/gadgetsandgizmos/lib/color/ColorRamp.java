/*
 * Holds 1 to 256 packed colors and linearly interpolates all four bytes between the two nearest
 * samples.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.List;

public record ColorRamp(List<Integer> colors) {
    public ColorRamp(List<Integer> colors) {
        // Copying first means later changes to the caller's list cannot alter the ramp.
        colors = List.copyOf(colors);
        if (colors.isEmpty() || colors.size() > 256)
            throw new IllegalArgumentException("A color ramp requires 1 to 256 samples");
        this.colors = colors;
    }

    public int sample(double position) {
        double idx = (Double.isFinite(position) ? Math.clamp(position, 0, 1) : 0)
            * (colors.size() - 1);
        // With 3 colors, .75 gives idx 1.5 and blends colors 1 and 2 equally. At 1, last is
        // capped, so both ends are the final color.
        int first = (int) idx, last = Math.min(colors.size() - 1, first + 1);
        double amount = idx - first;
        int res = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = colors.get(first) >>> shift & 255, b = colors.get(last) >>> shift & 255;
            res |= (int) Math.round(a + (b - a) * amount) << shift;
        }
        return res;
    }
}
