package com.solraro.gadgetsandgizmos.lib.color;

/** Colour interpolation for gradients and fades over packed ARGB colours. */
public final class ColorGradient {
    private ColorGradient() {
    }

    /**
     * Blends each ARGB channel from a to b: t 0 gives a, t 1 gives b, and t is clamped to 0..1
     * (a non-finite t gives a).
     */
    public static int blend(int a, int b, float t) {
        float f = Float.isFinite(t) ? Math.clamp(t, 0.0f, 1.0f) : 0.0f;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 0xFF;
            int to = b >>> shift & 0xFF;
            out |= Math.round(from + (to - from) * f) << shift;
        }
        return out;
    }
}
