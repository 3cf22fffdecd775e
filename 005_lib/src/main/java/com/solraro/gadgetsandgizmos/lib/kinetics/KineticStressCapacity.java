/*
 * Converts a total stress figure into stress per RPM of generated speed.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

/** Stress capacity per RPM; zero for non-finite input, non-positive stress or near-zero speed. */
public final class KineticStressCapacity {
	private KineticStressCapacity() {}

	public static float forTotal(float stressUnits, float generatedRpm) {
		if (!Float.isFinite(stressUnits) || !Float.isFinite(generatedRpm) || stressUnits <= 0 || Math.abs(generatedRpm) <= 0.001f) return 0;
		// Uses magnitude, so 256 units at -32 RPM gives 8.
		float capacity = stressUnits / Math.abs(generatedRpm);
		// Guards against an overflowing division.
		return Float.isFinite(capacity) ? capacity : 0;
	}
}
