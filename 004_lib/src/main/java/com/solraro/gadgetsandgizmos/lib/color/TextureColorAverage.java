/*
 * Summarises texture pixels: argb averages a run of ABGR pixels into one ARGB color, and over
 * composites one packed color onto another.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import java.util.function.IntUnaryOperator;

public final class TextureColorAverage {
    private TextureColorAverage() {
    }

    // Alpha-weighted average of ABGR pixels, returned as ARGB
    public static int argb(int count, IntUnaryOperator pixels) {
        if (count <= 0) return 0;
        long red = 0, green = 0, blue = 0, alpha = 0;
        for (int idx = 0; idx < count; idx++) {
            int color = pixels.applyAsInt(idx), opacity = color >>> 24;
            alpha += opacity;
            // Weighting by alpha keeps transparent pixels from darkening the mean. The output
            // alpha is the plain mean over all pixels, and fully transparent input yields 0.
            red += (long) (color & 255) * opacity;
            green += (long) (color >> 8 & 255) * opacity;
            blue += (long) (color >> 16 & 255) * opacity;
        }
        if (alpha == 0) return 0;
        return ((int) (alpha / count) << 24) | ((int) (red / alpha) << 16)
            | ((int) (green / alpha) << 8) | (int) (blue / alpha);
    }

    public static int over(int foreground, int background) {
        int front = foreground >>> 24, back = background >>> 24;
        if (front == 0) return background;
        if (front == 255) return foreground;
        // Output alpha times 255, in straight-alpha source-over. 128 over 255 gives 128 * 255 +
        // 255 * 127 = 65025, which is alpha 255.
        int opacity = front * 255 + back * (255 - front);
        if (opacity == 0) return 0;
        int color = ((opacity + 127) / 255) << 24;
        // Each channel is weighted by its layer's share and rounded. Shifts 0, 8 and 16 treat
        // every color byte alike, so the order of the color channels does not matter.
        for (int shift : new int[] { 0, 8, 16 }) {
            int value = foreground >> shift & 255, base = background >> shift & 255;
            int channel = (value * front * 255 + base * back * (255 - front)
                + opacity / 2) / opacity;
            color |= channel << shift;
        }
        return color;
    }
}
