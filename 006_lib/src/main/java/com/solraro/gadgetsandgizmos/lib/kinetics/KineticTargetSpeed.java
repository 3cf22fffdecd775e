/*
 * Converts percentages and target speeds into ratios clamped to 0..1.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

public final class KineticTargetSpeed {
    private KineticTargetSpeed() {
    }

    /**
     * Non-finite input gives 0; for example, 150 gives 1.0 and 40 gives 0.4.
     */
    public static float percentageRatio(double percentage) {
        return Double.isFinite(percentage)
                ? (float) Math.clamp(percentage / 100.0, 0.0, 1.0)
                : 0.0f;
    }

    public static float outputRatio(float inputRotationSpeed, double targetOutputRotationSpeed) {
        // A NaN target means no limit, so the full ratio 1.0 is returned.
        if (Double.isNaN(targetOutputRotationSpeed)) {
            return 1.0f;
        }
        if (!Float.isFinite(inputRotationSpeed) || Math.abs(inputRotationSpeed) < 1.0e-4f) {
            return 0.0f;
        }
        if (!Double.isFinite(targetOutputRotationSpeed)) {
            return 0.0f;
        }
        // Negative targets count as 0; for example, input -64 with target 16 gives 0.25.
        return (float) Math.min(1.0, Math.max(0.0, targetOutputRotationSpeed) / Math.abs(inputRotationSpeed));
    }
}
