/*
 * Maps a position to a packed 32-bit color, with factories for solid colors, ramp gradients,
 * blends of two paints and alpha scaling. Solid inputs fold into a new Solid instead of a
 * per-sample lambda.
 */
package com.solraro.gadgetsandgizmos.lib.color;

@FunctionalInterface
public interface ColorPaint {
    int sample(double position);

    static ColorPaint solid(int color) {
        return new Solid(color);
    }

    static ColorPaint gradient(ColorRamp ramp, double width) {
        // Treats positions as pixel centres: for width 5, position 4.5 maps to 4 / 4 = 1. Widths
        // of 2 or less divide by 1.
        return position -> ramp.sample((position - .5) / Math.max(1, width - 1.));
    }

    static ColorPaint mix(ColorPaint first, ColorPaint last, double amount) {
        // Non-finite amounts fall back to 0, which yields the first paint.
        double val = Double.isFinite(amount) ? Math.clamp(amount, 0, 1) : 0;
        if (first instanceof Solid a && last instanceof Solid b)
            return solid(blend(a.color(), b.color(), val));
        return position -> blend(first.sample(position), last.sample(position), val);
    }

    static ColorPaint alpha(ColorPaint paint, double amount) {
        double val = Double.isFinite(amount) ? Math.clamp(amount, 0, 1) : 0;
        if (paint instanceof Solid solid) return solid(opacity(solid.color(), val));
        return position -> opacity(paint.sample(position), val);
    }

    private static int opacity(int color, double amount) {
        // Scales only the top byte: alpha 255 at .5 becomes round(127.5) = 128.
        return ((int) Math.round((color >>> 24) * amount) << 24) | (color & 0xffffff);
    }

    private static int blend(int first, int last, double amount) {
        int res = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = first >>> shift & 255, b = last >>> shift & 255;
            // Interpolates all four bytes, alpha included; with amount in 0 to 1, each result
            // stays within 0 to 255.
            res |= (int) Math.round(a + (b - a) * amount) << shift;
        }
        return res;
    }

    record Solid(int color) implements ColorPaint {
        public int sample(double position) {
            return color;
        }
    }
}
