/*
 * Clamps a raw control strength into 0 to 1 and maps NaN or infinite input to zero.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

public final class ScmControlInputs {
    private ScmControlInputs() {
    }

    public static double strength(final double value) {
        return Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.0;
    }
}
