/*
 * Clamps a normalized value and rounds it to a whole percentage.
 */
package com.solraro.gadgetsandgizmos.lib.util;

public final class ProgressValues {
    private ProgressValues() {}

    /** Converts a finite normalized value to a 0..100 percentage. Non-finite values render as zero. */
    public static int percent(double val) {
        // Example: 0.126 gives 12.6, which rounds to 13; 1.5 clamps to 100, and NaN becomes 0.
        return (int) Math.round(Math.max(0D, Math.min(1D, Double.isFinite(val) ? val : 0D)) * 100D);
    }
}
