package calvobex.client;

import calvobex.TrainConfig;

/**
 * Whether the render takeover is in effect.
 *
 * The ctf.noRenderTakeover property forces it off regardless of the config. If the
 * config read throws, the takeover is treated as on.
 */
public final class RenderTakeover {

	private RenderTakeover() {}

	/**
	 * Off wins over the config, so a negative control stays stable against someone
	 * having saved the config.
	 */
	private static final boolean FORCED_OFF = Boolean.getBoolean("ctf.noRenderTakeover");

	/** Whether the door probe is on, by the ctf.doorProbe property or the config. */
	public static boolean doorProbe() {
		// The property can only force the probe on. Without it the config decides, and an
		// unreadable config means off.
		if (Boolean.getBoolean("ctf.doorProbe")) return true;
		try {
			return TrainConfig.DOOR_PROBE.get();
		} catch (IllegalStateException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * True means the takeover is off. FORCED_OFF is read once, so changing the property later has
	 * no effect.
	 */
	public static boolean off() {
		if (FORCED_OFF) return true;
		try {
			return !TrainConfig.RENDER_TAKEOVER.get();
		} catch (IllegalStateException | NullPointerException e) {
			return false;
		}
	}
}
