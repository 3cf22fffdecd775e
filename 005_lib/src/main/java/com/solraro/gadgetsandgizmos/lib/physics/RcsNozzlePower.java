/*
 * Pure helpers relating shaft speed, nozzle thrust and rotational stress. Non-finite or
 * non-positive configuration values give zero rather than an exception.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

public final class RcsNozzlePower {
	private RcsNozzlePower() {
	}

	/** Scales thrust linearly with shaft speed up to full power at fullPowerRpm. */
	public static double fromShaft(double rpm, double fullThrust, double fullPowerRpm) {
		if (!Double.isFinite(rpm) || !Double.isFinite(fullThrust) || fullThrust <= 0D
			|| !Double.isFinite(fullPowerRpm) || fullPowerRpm <= 0D) return 0D;
		// Direction of rotation is ignored. Example: fullThrust 100 and fullPowerRpm 64 give 50 at
		// -32 RPM and are capped at 100 at 128 RPM.
		return fullThrust * Math.min(1D, Math.abs(rpm) / fullPowerRpm);
	}

	/** Stress impact per RPM of the summed nozzle demands, each clamped to [0, 1]. */
	public static double stressImpact(
		double rpm,
		double maxSuPerNozzle,
		double fullPowerRpm,
		double... powers
	) {
		if (!Double.isFinite(rpm) || !Double.isFinite(maxSuPerNozzle) || maxSuPerNozzle <= 0D
			|| !Double.isFinite(fullPowerRpm) || fullPowerRpm <= 0D || powers == null) return 0D;
		double load = 0D;
		for (double power : powers)
			if (Double.isFinite(power)) load += Math.clamp(power, 0D, 1D);
		// Dividing by the larger of fullPowerRpm and |rpm| keeps total stress capped above full
		// speed. Example: maxSu 8, full 64, load 1.5 gives 12/64 = 0.1875 per RPM at 32 RPM and
		// 12/128 = 0.09375 at 128 RPM.
		return maxSuPerNozzle * load / Math.max(fullPowerRpm, Math.abs(rpm));
	}

	/** Converts nozzle demand into actual stress units at the current shaft RPM. */
	public static double stressUnits(double rpm, double power, double maxSuPerNozzle, double fullPowerRpm) {
		// Example: power 1, maxSu 8, full 64 gives 8/64 × 32 = 4 SU at 32 RPM and 8/128 × 128 = 8
		// SU at 128 RPM, so stress never exceeds maxSu per nozzle.
		return Double.isFinite(rpm)
			? stressImpact(rpm, maxSuPerNozzle, fullPowerRpm, power) * Math.abs(rpm) : 0D;
	}

	/** Applies self-power first, then pressure-tank supply, then shaft power. */
	public static double available(
		boolean selfPowered,
		boolean pressureTankConnected,
		boolean pressureTankSupplied,
		double rpm,
		double fullThrust,
		double fullPowerRpm
	) {
		if (!Double.isFinite(fullThrust) || fullThrust <= 0D) return 0D;
		if (selfPowered) return fullThrust;
		// A connected tank decides alone: an unsupplied tank gives zero even while the shaft is
		// turning.
		if (pressureTankConnected) return pressureTankSupplied ? fullThrust : 0D;
		return fromShaft(rpm, fullThrust, fullPowerRpm);
	}
}
