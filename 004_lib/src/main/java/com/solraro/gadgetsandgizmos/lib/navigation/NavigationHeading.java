/*
 * Holds one smoothed bearing: update eases it toward each new reading along the shorter way round,
 * and reset makes the next reading snap. The stored value is never renormalized, so it can leave
 * [0, 360).
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

/** Smooths a compass heading along the shortest arc. */
public final class NavigationHeading {
    private double degrees;
    private boolean initialized;

    /** Converts a signed azimuth to a bearing in [0, 360); non-finite values become 0. */
    public static double normalize(double value) {
        if (!Double.isFinite(value)) return 0;
        final var remainder = value % 360;
        return remainder < 0 ? remainder + 360 : remainder;
    }

    /** Advances along the shortest arc. The first reading and any gap of a second or more snap directly. */
    public double update(double rawDegrees, double elapsedSeconds) {
        if (!Double.isFinite(rawDegrees)) return degrees;
        var target = normalize(rawDegrees);
        if (!initialized) {
            initialized = true;
            degrees = target;
            return target;
        }
        // Wraps the gap into [-180, 180): current 350 and target 10 give normalize(-160) - 180 =
        // 20, a 20-degree turn rather than -340.
        final var difference = normalize(target - normalize(degrees) + 180) - 180;
        // Alpha is 1 - e^(-10t), about 0.63 at t = 0.1; zero or invalid elapsed time leaves the
        // heading where it is.
        final var alpha = !Double.isFinite(elapsedSeconds) || elapsedSeconds <= 0
            ? 0
            : elapsedSeconds >= 1
                ? 1
                : -Math.expm1(-elapsedSeconds * 10);
        degrees += difference * alpha;
        return degrees;
    }

    public void reset() {
        initialized = false;
        degrees = 0;
    }
}
