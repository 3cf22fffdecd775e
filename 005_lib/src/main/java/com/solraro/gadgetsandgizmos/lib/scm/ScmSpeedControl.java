package com.solraro.gadgetsandgizmos.lib.scm;

/** Speeds a ship can hold and still stop in time. */
public final class ScmSpeedControl {
    private ScmSpeedControl() {
    }

    /**
     * The highest speed from which the ship stops within the distance left once inside the entry
     * tolerance: it keeps going for the input response time, then brakes at the given
     * deceleration, so v * t + v^2 / (2a) = distance - tolerance. Zero inside the tolerance and
     * for unusable inputs.
     */
    public static double stoppingSpeed(double distance, double entryTolerance, double inputResponseSeconds, double brakingAcceleration) {
        if (!Double.isFinite(distance) || !Double.isFinite(brakingAcceleration) || brakingAcceleration <= 0.0) return 0.0;
        double tolerance = Double.isFinite(entryTolerance) ? Math.max(0.0, entryTolerance) : 0.0;
        double remaining = Math.abs(distance) - tolerance;
        if (remaining <= 0.0) return 0.0;
        double response = Double.isFinite(inputResponseSeconds) ? Math.max(0.0, inputResponseSeconds) : 0.0;
        return brakingAcceleration * (Math.sqrt(response * response + 2.0 * remaining / brakingAcceleration) - response);
    }
}
