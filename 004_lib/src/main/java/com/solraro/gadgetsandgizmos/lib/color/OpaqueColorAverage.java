/*
 * Averages a run of pixels read through a callback into one opaque RGB color. It returns -1 when
 * the count is not positive or when any pixel has alpha below 255.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.function.IntUnaryOperator;

public final class OpaqueColorAverage {
    private OpaqueColorAverage() {
    }

    // Averages ABGR pixels into an RGB colour; -1 if any pixel is not fully opaque
    public static int rgb(int count, IntUnaryOperator pixels) {
        if (count <= 0) return -1;
        long red = 0, green = 0, blue = 0;
        for (int idx = 0; idx < count; idx++) {
            int color = pixels.applyAsInt(idx);
            if (color >>> 24 != 255) return -1;
            // In ABGR the low byte is red, so the channels are swapped into RGB order on return;
            // integer division truncates each mean.
            red += color & 255;
            green += color >> 8 & 255;
            blue += color >> 16 & 255;
        }
        return ((int) (red / count) << 16) | ((int) (green / count) << 8)
            | (int) (blue / count);
    }
}
