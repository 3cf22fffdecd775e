package calvobex.client;

import calvobex.ClientLinks;
import calvobex.DrawOffsetMaths;
import calvobex.TrainFunctionality;

import dev.ryanhcode.sable.SableClientConfig;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;

/**
 * Per-sub-level draw-time retarding of Sable's interpolation pointer, so a build
 * carried by a train is drawn further behind real time than Sable alone draws it.
 */
public final class DrawOffset {

	private DrawOffset() {}

	/**
	 * Read once at class load. Boolean.getBoolean is true only for the text "true" in any case,
	 * and then every public entry point below hands its input back unchanged.
	 */
	public static final boolean ENABLED = !Boolean.getBoolean("ctf.noDrawOffset");

	/** Per-sub-level smoothing state. */
	private static final class State {
		/** Current offset actually subtracted from the pointer, in ticks. Ramps, never steps. */
		double offset;
		/** Whether this sub-level is one of ours. */
		boolean ours;
		/** gameTick of the snapshot we last saw newest, for stall detection. */
		int lastSnapshotTick = Integer.MIN_VALUE;
		/** Contiguous calls spent on that same newest snapshot. */
		int stallTicks;
	}

	/** Per-sub-level state, held weakly so unloaded sub-levels can be collected. */
	private static final Map<ClientSubLevel, State> STATE = Collections.synchronizedMap(new WeakHashMap<>());

	/** Calls to the hook, scoped or not. Zero proves it never ran at all. */
	private static volatile long calls;
	/** Calls made on a sub-level that was ours, i.e. where retarding can occur. */
	private static volatile long scopedCalls;
	/**
	 * Diagnostics only: none of these changes what pointerFor returns.
	 */
	private static volatile long failures;
	private static volatile double lastOffset;
	private static volatile double lastTarget;
	private static volatile long rampingTicks;
	private static volatile long stalls;

	/**
	 * Returns the pointer Sable should use for drawing.
	 *
	 * Runs inside Sable's tick update, so it must be cheap and must not throw.
	 */
	public static double pointerFor(final SubLevel sub, final double pointer) {
		// Counted before any early return, so disabled, remote and unscoped calls all count. Zero
		// here is what lets verdict() report that the hook never ran.
		calls++;

		if (!ENABLED) {
			return pointer;
		}
		if (!(sub instanceof final ClientSubLevel client)) {
			return pointer;
		}
		// A non-finite pointer goes back untouched, since subtracting an offset could not make it
		// usable.
		if (!Double.isFinite(pointer)) {
			return pointer;
		}
		if (!appliesHere()) {
			return pointer;
		}

		try {
			// State is created for every client sub-level that gets this far, including ones that
			// turn out not to be ours.
			final State state = STATE.computeIfAbsent(client, k -> new State());

			// A negative scope answer is not remembered, so isOurs is asked again on each call
			// until it succeeds. After that, ours stays true for the sub-level's lifetime.
			if (!state.ours) {
				state.ours = isOurs(client);
				if (!state.ours) {
					return pointer;
				}
			}
			scopedCalls++;

			// A sub-level that has stopped receiving updates sheds the offset, so a
			// stranded build is not left behind its carriage.
			double target;
			// stalled() also advances the stall bookkeeping, so it must run exactly once per call
			// here. ramping() reads the result through stalledNow instead.
			if (stalled(client, state)) {
				target = 0.0;
			} else {
				target = DrawOffsetMaths.offsetFor(sableDelay(), targetDelay());
			}

			// Ramp toward the target rather than jumping to it: a step would drag
			// anything standing on the deck across the gap.
			final double before = state.offset;
			state.offset = DrawOffsetMaths.ramp(state.offset, target);
			// The tolerance counts only ticks on which the ramp actually moved the offset.
			if (Math.abs(state.offset - before) > 1.0e-9) rampingTicks++;
			lastOffset = state.offset;
			lastTarget = target;

			// Backing the pointer off by the offset draws the build further behind
			// real time than Sable's own delay alone.
			final double modified = pointer - state.offset;
			// Falls back to the original pointer if the difference is not finite.
			return Double.isFinite(modified) ? modified : pointer;
		} catch (RuntimeException | LinkageError e) {
			failures++;
			// Only the first failure across all sub-levels is logged; later ones are just counted.
			if (failures == 1L) {
				TrainFunctionality.LOG.warn("[CTF] the draw-time offset threw and is now inert for this sub-level ({}). "
					+ "The build will be drawn as it was before 0.1.7 - slightly ahead of its train on a bend - "
					+ "which is cosmetic. Nothing else is affected.", e.toString());
			}
			return pointer;
		}
	}

	private static boolean stalled(final ClientSubLevel client, final State s) {
		final int newest = newestSnapshotTick(client);
		// An empty or unreadable buffer neither reports a stall nor touches the counters.
		if (newest == Integer.MIN_VALUE) return false;
		if (newest != s.lastSnapshotTick) {
			s.lastSnapshotTick = newest;
			s.stallTicks = 0;
			return false;
		}
		// Clamp rather than wrap, so a long-stuck sub-level stays reported as stuck.
		if (s.stallTicks < Integer.MAX_VALUE) s.stallTicks++;
		// Ten calls on the same newest snapshot count as a stall; each stall is counted once.
		final boolean stuck = s.stallTicks >= DrawOffsetMaths.STALL_TICKS;
		// Example: the newest tick is first seen at 500, which resets the count to 0. The tenth
		// later call still on 500 reaches 10 and is counted once, and later calls stay stuck
		// without recounting.
		if (stuck && s.stallTicks == DrawOffsetMaths.STALL_TICKS) stalls++;
		return stuck;
	}

	/**
	 * The game tick of the newest buffered snapshot, or Integer.MIN_VALUE when the
	 * buffer is empty or cannot be read. An empty buffer is no evidence of a stall.
	 */
	private static int newestSnapshotTick(final ClientSubLevel client) {
		try {
			final var buffer = client.getInterpolator().buffer;
			// The last buffer entry is taken as the newest snapshot.
			return buffer.isEmpty() ? Integer.MIN_VALUE : buffer.getLast().gameTick();
		} catch (RuntimeException | LinkageError e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Whether this sub-level's plot contains the origin of a live carriage link.
	 */
	private static boolean isOurs(final ClientSubLevel client) {
		try {
			final var plot = client.getPlot();
			if (plot == null) return false;
			for (final var e : ClientLinks.live()) {
				final var pos = e.getValue();
				// Only the block's column centre (x+0.5, z+0.5) is tested against the plot; Y
				// plays no part.
				if (pos != null && plot.contains(pos.getX() + 0.5, pos.getZ() + 0.5)) {
					return true;
				}
			}
			return false;
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Returns the pointer a snapshot should be seeded with: the pointer moved by the
	 * offset {@link #pointerFor} has already settled on, without ramping or counting.
	 */
	public static double seedPointerFor(final SubLevel sub, final double originalPointer) {
		// The same gates as pointerFor, but calls is not counted.
		if (!ENABLED || !(sub instanceof final ClientSubLevel client) || !Double.isFinite(originalPointer)) {
			return originalPointer;
		}
		if (!appliesHere()) return originalPointer;
		try {
			// get rather than computeIfAbsent, so seeding never creates state.
			final State state = STATE.get(client);
			// Only where pointerFor has actually treated the pointer.
			if (state == null || !state.ours) return originalPointer;

			// Uses the offset as it stands, without a ramp step, so seeding never advances the
			// ramp.
			final double modified = originalPointer - state.offset;
			return Double.isFinite(modified) ? modified : originalPointer;
		} catch (RuntimeException | LinkageError e) {
			// Counted, but never logged.
			failures++;
			return originalPointer;
		}
	}

	/**
	 * Carries a sub-level's scope decision and current offset onto a sub-level
	 * derived from it.
	 */
	public static void inheritScope(final SubLevel successor, final SubLevel predecessor) {
		if (!ENABLED || !(successor instanceof final ClientSubLevel s)
			|| !(predecessor instanceof final ClientSubLevel p)) {
			return;
		}
		try {
			final State parent = STATE.get(p);
			// Only a predecessor already judged ours passes anything on; otherwise the successor
			// gets its own scope test.
			if (parent == null || !parent.ours) return;

			// Stall bookkeeping starts fresh on the successor; only the scope and the offset carry
			// over.
			final State child = STATE.computeIfAbsent(s, k -> new State());
			child.ours = true;
			// Carry the ramp's current position too, so the successor does not
			// ramp up again from zero.
			child.offset = parent.offset;
		} catch (RuntimeException | LinkageError e) {
			failures++;
		}
	}

	/**
	 * The offset currently applied to this sub-level, eased rather than raw, or zero.
	 */
	public static double offsetOf(final SubLevel sub) {
		if (sub instanceof final ClientSubLevel c) {
			final State s = STATE.get(c);
			// A state that is not ours never has its offset moved, so it reads 0.
			return s == null ? 0.0 : s.offset;
		}
		return 0.0;
	}

	/**
	 * Whether the offset on this sub-level is still moving toward its target.
	 */
	public static boolean ramping(final SubLevel sub) {
		if (!(sub instanceof final ClientSubLevel c)) return false;
		final State s = STATE.get(c);
		if (s == null || !s.ours) return false;

		// Zero for a stalled build, otherwise the target from the current delays.
		final double target = stalledNow(s) ? 0.0
			: DrawOffsetMaths.offsetFor(sableDelay(), targetDelay());
		return Math.abs(s.offset - target) > 1.0e-9;
	}

	/** Same verdict pointerFor's tick update last reached for this sub-level. */
	private static boolean stalledNow(final State s) {
		// Reflects the count left by the last stalled() call; the buffer is not read again here.
		return s.stallTicks >= DrawOffsetMaths.STALL_TICKS;
	}

	/** `-Dctf.drawOffsetTicks=N` to move the total interpolation window for measurement. */
	public static double targetDelay() {
		try {
			final String raw = System.getProperty("ctf.drawOffsetTicks");
			// 4.7 is also used when the value fails to parse or is not finite.
			if (raw == null) return DrawOffsetMaths.TARGET_DELAY;
			final double v = Double.parseDouble(raw);
			return Double.isFinite(v) ? v : DrawOffsetMaths.TARGET_DELAY;
		} catch (RuntimeException e) {
			return DrawOffsetMaths.TARGET_DELAY;
		}
	}

	/**
	 * The delay this is supplementing, read from Sable's client config.
	 */
	public static double sableDelay() {
		try {
			final double v = SableClientConfig.INTERPOLATION_DELAY.get();
			// 1.5 stands in when the config value is not finite or cannot be read.
			return Double.isFinite(v) ? v : 1.5;
		} catch (RuntimeException | LinkageError e) {
			return 1.5;
		}
	}

	/** Forces the correction on for a server client too, so the two runs differ in one thing. */
	public static final boolean ON_SERVERS = Boolean.getBoolean("ctf.drawOffsetOnServers");

	/**
	 * Whether the correction applies right now: in single player, or anywhere when
	 * forced on for servers.
	 */
	static boolean appliesHere() {
		try {
			return DrawOffsetMaths.appliesOn(Minecraft.getInstance().isLocalServer(), ON_SERVERS);
		} catch (RuntimeException | LinkageError e) {
			// If the game instance cannot be asked, the correction applies only when forced on for
			// servers.
			return ON_SERVERS;
		}
	}

	/** The largest offset among our sub-levels. */
	private static double currentOffset() {
		try {
			double max = 0.0;
			// Iterating a view of a synchronized map does not take its lock. A concurrent change
			// surfaces as a RuntimeException, answered with the last offset pointerFor wrote.
			for (final State s : STATE.values()) {
				if (s != null && s.ours && s.offset > max) max = s.offset;
			}
			return max;
		} catch (RuntimeException e) {
			return lastOffset;
		}
	}

	/**
	 * The whole state of the feature, stated once. Every question about it
	 * reduces to one of these cases, so each has exactly one answer to give.
	 */
	public static DrawOffsetMaths.Verdict verdict() {
		// appliesHere and currentOffset are read fresh on each call, so back-to-back verdicts can
		// differ.
		return DrawOffsetMaths.verdict(
			calls,
			ENABLED,
			appliesHere(),
			scopedCalls > 0L,
			currentOffset());
	}

	/**
	 * Whether the correction is actually in effect. Derived from the same verdict
	 * as {@link #describe()}, so the two cannot disagree.
	 */
	public static boolean isApplied() {
		return DrawOffsetMaths.isApplied(verdict());
	}

	/** The human-visible summary - the one thing to paste into a report. */
	public static String describe() {
		final DrawOffsetMaths.Verdict v = verdict();
		final StringBuilder sb = new StringBuilder();
		sb.append("draw offset: ");
		switch (v) {
			case NEVER_APPLIED:
				sb.append("THE HOOK NEVER RAN, so the build is drawn exactly as it was before this fix existed "
					+ "and any zero below is the initial value rather than a measurement. "
					+ "Either the mixin did not apply - its config is not required, so a Sable "
					+ "change disables it silently rather than crashing - or no sub-level has ticked yet.");
				break;
			case DISABLED:
				sb.append("OFF by -Dctf.noDrawOffset=true, so this run is the negative control "
					+ "and the build is drawn as it was before the fix.");
				break;
			case REMOTE:
				sb.append("NOT APPLIED, because this client is on a remote server. The offset is tuned in single player, "
					+ "and on the one dedicated server measured it drew every build about 2.2 ticks BEHIND "
					+ "its carriage, while untreated there it sat nearly level - network delay already holds "
					+ "the snapshots back. -Dctf.drawOffsetOnServers=true forces it on, to measure a server "
					+ "correction against.");
				break;
			case NOT_SCOPED:
				sb.append("the hook ran ").append(calls).append(" time(s) but no sub-level was one of ours, "
					+ "so nothing was retarded. On a world with a buildable train this means the scope test "
					+ "is failing, not that the offset is zero.");
				break;
			case ZERO:
				sb.append("ZERO by arithmetic, which is correct and not a failure: Sable's own delay of ")
					.append(String.format("%.2f", sableDelay()))
					.append(" already reaches the target of ")
					.append(String.format("%.2f", targetDelay()))
					.append(", so adding anything would draw the build BEHIND its train. "
						+ "A player who set that delay themselves gets this.");
				break;
			default:
				sb.append("retarding by ")
					.append(String.format("%.2f", currentOffset())).append(" tick(s) on top of Sable's "
						+ "own ").append(String.format("%.2f", sableDelay())).append(", for an effective ")
					.append(String.format("%.2f", sableDelay() + currentOffset())).append(" against a "
						+ "target total of ").append(String.format("%.2f", targetDelay())).append(". "
						+ "Scoped on ").append(scopedCalls).append(" of ").append(calls).append(" call(s).");
				break;
		}
		// These report what happened, whatever the verdict.
		if (rampingTicks > 0) sb.append(" Ramped on ").append(rampingTicks).append(" tick(s) - "
			+ "the offset never steps, because a step would drag anything standing on the deck "
			+ "across the gap.");
		if (stalls > 0) sb.append(" Shed the offset ").append(stalls).append(" time(s) "
			+ "on a sub-level that stopped receiving updates (parked or derailed), so a stranded "
			+ "build is not left metres from its carriage.");
		if (failures > 0) sb.append(" ").append(failures).append(" failure(s), after which it is inert - cosmetic only.");
		return sb.toString();
	}

	/**
	 * Drops every per-sub-level decision this has made and resets the counters.
	 */
	public static void forgetEverything() {
		// After this, each sub-level gets a new state, has its scope tested again and ramps up
		// from zero.
		STATE.clear();
		calls = 0L;
		scopedCalls = 0L;
		failures = 0L;
		lastOffset = 0.0;
		lastTarget = 0.0;
		rampingTicks = 0L;
		stalls = 0L;
	}
}
