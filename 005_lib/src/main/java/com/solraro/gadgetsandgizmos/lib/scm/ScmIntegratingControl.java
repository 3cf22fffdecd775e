/*
 * Integrates a control demand into a lever-like state and combines it with a proportional term, in
 * unsigned [0, 1] and signed [-1, 1] forms. Every input passes through finite first, so NaN or
 * infinite values act as zero. Negative rates and negative proportional gains also act as zero.
 * The leaking variants shrink the state by a clamped fraction before adding the demand.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

public final class ScmIntegratingControl {
	private ScmIntegratingControl() {}

	/** Adds the rate-scaled demand to the current state, clamped to [0, 1]. */
	public static double integral(double current, double demand, double leverRatePerSecond) {
		double state = finite(current);
		// With current 0.4, demand 0.5 and rate 0.2 the result is 0.5. A negative demand lowers
		// the state, but never below 0.
		double delta = finite(demand) * Math.max(0.0D, finite(leverRatePerSecond));
		return Math.clamp(state + delta, 0.0D, 1.0D);
	}

	/** Leaks a fraction of the current state before integrating the demand. */
	public static double integral(
			double current, double demand, double leverRatePerSecond, double leakPerSecond) {
		// A leak of 0.1 keeps 90 percent, so 0.8 becomes 0.72 before the demand is integrated.
		// Leaks above 1 clamp to 1 and clear the state.
		double retained = finite(current) * (1.0D - Math.clamp(finite(leakPerSecond), 0.0D, 1.0D));
		return integral(retained, demand, leverRatePerSecond);
	}

	/** Combines the integrated state with a proportional term for the current demand. */
	public static double output(double integral, double demand, double proportional) {
		return Math.clamp(finite(integral) + finite(demand) * Math.max(0.0D, finite(proportional)), 0.0D, 1.0D);
	}

	/** Signed equivalent of the leaking integral, clamped to [-1, 1]. */
	public static double signedIntegral(double current, double demand, double leverRatePerSecond, double leakPerSecond) {
		double retained = finite(current) * (1.0D - Math.clamp(finite(leakPerSecond), 0.0D, 1.0D));
		// This clamps to [-1, 1] instead of [0, 1], so current -0.5, demand -1 and rate 0.8 give
		// -1.0 rather than 0.
		return Math.clamp(retained + finite(demand) * Math.max(0.0D, finite(leverRatePerSecond)), -1.0D, 1.0D);
	}

	public static double signedOutput(double integral, double demand, double proportional) {
		return Math.clamp(finite(integral) + finite(demand) * Math.max(0.0D, finite(proportional)), -1.0D, 1.0D);
	}

	private static double finite(double value) {
		return Double.isFinite(value) ? value : 0.0D;
	}
}
