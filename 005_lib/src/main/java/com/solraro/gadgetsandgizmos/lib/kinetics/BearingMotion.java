/*
 * Computes what fraction of the remaining tilt error to close in one step, limited by the time
 * elapsed at a given speed and by a blend factor.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

/** Timing helpers for stepping a bearing's tilt toward a target. */
public final class BearingMotion {
	public static final double DEFAULT_TILT_SPEED = 3600d;
	public static final double MAX_TILT_SPEED = 360000d;

	private BearingMotion() {}

	/**
	 * Blend 1 leaves only speed and time as limits.
	 */
	public static double rateFraction(double deltaX, double deltaZ, double degreesPerSecond, double seconds) {
		return stepFraction(deltaX, deltaZ, 1d, degreesPerSecond, seconds);
	}

	/** Returns the fraction of the remaining (deltaX, deltaZ) error to cover in one step, capped by the clamped blend. */
	public static double stepFraction(double deltaX, double deltaZ, double blend, double degreesPerSecond, double seconds) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ) || !Double.isFinite(blend)
				|| !Double.isFinite(degreesPerSecond) || !Double.isFinite(seconds) || degreesPerSecond < 0 || seconds < 0)
			throw new IllegalArgumentException("Finite nonnegative tilt timing and speed are required");
		double error = Math.hypot(deltaX, deltaZ);
		// Zero error returns 0 and avoids dividing by zero. For error hypot(3, 4) = 5 at 10
		// degrees per second over 0.05 s, the fraction is 0.5 / 5 = 0.1. At 3600 degrees per
		// second it would be 36, capped to 1 by the blend.
		return error == 0d ? 0d : Math.min(Math.max(0d, Math.min(1d, blend)), degreesPerSecond * seconds / error);
	}
}
