package calvobex;

/**
 * Whether the pose that was actually sent holds the train on its rails, and whether there was anything to measure.
 */
public final class SentPoseMaths {

	/** Half a tick: a residual at or above this counts as off the rails. */
	public static final double ON_RAILS_TICKS = 0.5;

	private SentPoseMaths() {
	}

	public enum Verdict {
		/** The probe could not be registered; nothing was measured. */
		NOT_REGISTERED,
		/** No usable sample; an empty answer is not a measurement. */
		NO_USABLE_SAMPLE,
		/** Samples were seen but there was no calibration. */
		UNCALIBRATED,
		/** The residual is at or above {@link #ON_RAILS_TICKS}. */
		OFF_RAILS,
		ON_RAILS
	}

	public static Verdict verdict(boolean registered, double samples, boolean calibrated, double ticks) {
		if (!registered)
			return Verdict.NOT_REGISTERED;
		// Written negated so that NaN also counts as no sample. Fewer than one sample, such as
		// 0.5, counts as none.
		if (!(samples >= 1))
			return Verdict.NO_USABLE_SAMPLE;
		// Checked before finiteness: without calibration the figure means nothing either way.
		if (!calibrated)
			return Verdict.UNCALIBRATED;
		if (!Double.isFinite(ticks))
			return Verdict.NO_USABLE_SAMPLE;
		// The sign does not matter. For example, -0.5 is off the rails and 0.49 is on them.
		return Math.abs(ticks) >= ON_RAILS_TICKS ? Verdict.OFF_RAILS : Verdict.ON_RAILS;
	}

	/** The two verdicts that are actual measurements. */
	public static boolean isMeasurement(Verdict verdict) {
		return verdict == Verdict.OFF_RAILS || verdict == Verdict.ON_RAILS;
	}
}
