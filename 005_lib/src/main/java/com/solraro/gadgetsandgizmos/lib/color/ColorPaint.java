/*
 * Builds ARGB paints that are functions of a local x coordinate: solid colors, ramp gradients,
 * mixes and alpha scaling, all computed per 8-bit channel. mix and alpha fold solid inputs into a
 * new solid and otherwise return a lambda that samples the inputs on every call.
 */
package com.solraro.gadgetsandgizmos.lib.color;

/** Maps a local visual coordinate to its final integral ARGB paint color. */
@FunctionalInterface
public interface ColorPaint {
    int sample(double localX);

    static ColorPaint solid(int color) {
        return new Solid(color);
    }

    static ColorPaint gradient(ColorRamp ramp, double width) {
        // Pixel centres map onto 0 to 1: with width 11, localX 0.5 gives 0 and 10.5 gives 10/10 =
        // 1; with widths of 2 or less the divisor stays at 1.
        return localX -> ramp.sample((localX - 0.5) / Math.max(1.0, width - 1.0));
    }

    static ColorPaint mix(ColorPaint first, ColorPaint last, double amount) {
        // A non-finite amount counts as 0, which yields the first paint's colors.
        double val = Double.isFinite(amount) ? Math.clamp(amount, 0.0, 1.0) : 0.0;
        if (first instanceof Solid a && last instanceof Solid b) return solid(blend(a.color(), b.color(), val));
        return localX -> blend(first.sample(localX), last.sample(localX), val);
    }

    static ColorPaint alpha(ColorPaint paint, double amount) {
        double val = Double.isFinite(amount) ? Math.clamp(amount, 0.0, 1.0) : 0.0;
        if (paint instanceof Solid solid) return solid(opacity(solid.color(), val));
        return localX -> opacity(paint.sample(localX), val);
    }

    /** Scales saturation around the dominant channel, keeping the HSV value; zero gives grayscale. */
    static int saturate(int color, double factor) {
        if (!Double.isFinite(factor)) return color;
        int r = color >>> 16 & 255;
        int g = color >>> 8 & 255;
        int b = color & 255;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        if (max == min) return color;
        // The upper bound keeps the smallest channel from going below zero: for channels 200, 100
        // and 50 the limit is 200/150, so a factor of 2 sends blue to exactly 0.
        double amount = Math.clamp(factor, 0.0, (double) max / (max - min));
        return color & 0xFF000000
                | (int) Math.round(max - (max - r) * amount) << 16
                | (int) Math.round(max - (max - g) * amount) << 8
                | (int) Math.round(max - (max - b) * amount);
    }

    private static int opacity(int color, double amount) {
        return (int) Math.round((color >>> 24) * amount) << 24 | (color & 0xFFFFFF);
    }

    private static int blend(int first, int last, double amount) {
        int res = 0;
        // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha, so alpha is interpolated too.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = first >>> shift & 255;
            int b = last >>> shift & 255;
            res |= (int) Math.round(a + (b - a) * amount) << shift;
        }
        return res;
    }

    record Solid(int color) implements ColorPaint {
        @Override
        public int sample(double localX) {
            return color;
        }
    }
}
