/*
 * Runs one connector capture step against a Host and tracks whether an ongoing capture has stalled
 * or used up its time. tick calls ready and prepare, then issueControl, then powerAndObserve, and
 * finally switches magnetism to match the observation; each early exit skips the later calls.
 * Progress keeps the best distance and alignment seen plus two tick stamps, and expired decides
 * each tick whether the capture should be given up. Tick constants are multiples of 20, giving a
 * one-minute stall window, a five-minute total budget and a thirty-second retry cooldown.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

/**
 * Deterministic latch behavior for shipping connectors, kept separate from Minecraft so that tick
 * order, progress and expiry stay independent of the physical sensor.
 */
public final class ConnectorCapture {
	/** Window without progress after which a capture stalls. */
	public static final long STALL_TICKS = 20L * 60L;
	/** Absolute five-minute capture budget. Progress alone must not make a procedure immortal. */
	public static final long PROCEDURE_TICKS = 20L * 60L * 5L;
	public static final double MAGNETIC_RANGE = 4.0D;
	public static final double MAGNETIC_ALIGNMENT = 0.5D;
	public static final int RETRIES_PER_CONNECTOR = 3;
	public static final long RETRY_COOLDOWN_TICKS = 20L * 30L;

	private ConnectorCapture() {}

	public record Observation(boolean accepted, boolean waiting, boolean powered, boolean paired, boolean locked, double distance, double alignment) {
		/**
		 * All four must hold: powered, paired, within 4.0 and alignment at least 0.5; distance 3.9
		 * with alignment 0.6 passes, distance 4.1 fails.
		 */
		public boolean magnetic() {
			return powered && paired && distance <= MAGNETIC_RANGE && alignment >= MAGNETIC_ALIGNMENT;
		}

		/**
		 * Marked as waiting, so Progress restarts its timers instead of counting the tick toward a
		 * stall.
		 */
		public static Observation unavailable() {
			return new Observation(true, true, false, false, false, Double.POSITIVE_INFINITY, -1.0D);
		}

		public static Observation rejected() {
			return new Observation(false, false, false, false, false, Double.POSITIVE_INFINITY, -1.0D);
		}
	}

	public interface Host {
		boolean ready();

		boolean prepare();

		boolean issueControl();

		Observation powerAndObserve();

		void magnetic(boolean enabled);
	}

	public static Observation tick(Host host) {
		if (!host.ready() || !host.prepare()) {
			return Observation.unavailable();
		}
		// A refused control command rejects the capture before any power is applied.
		if (!host.issueControl()) {
			return Observation.rejected();
		}
		Observation observation = host.powerAndObserve();
		host.magnetic(observation.magnetic());
		return observation;
	}

	/**
	 * Progress is geometric convergence of distance and alignment; a waiting observation restarts
	 * both timers.
	 */
	public static final class Progress {
		private long started = Long.MIN_VALUE;
		private long progressed = Long.MIN_VALUE;
		private double distance = Double.POSITIVE_INFINITY;
		private double alignment = -1.0D;

		public void reset() {
			progressed = Long.MIN_VALUE;
			started = Long.MIN_VALUE;
			distance = Double.POSITIVE_INFINITY;
			alignment = -1.0D;
		}

		public boolean expired(long tick, Observation observation, long stallTicks, long procedureTicks) {
			// The first call, or a tick earlier than the recorded start, sets both stamps to the
			// current tick.
			if (started == Long.MIN_VALUE || tick < started) {
				progressed = tick;
				started = tick;
			}
			if (observation.waiting()) {
				progressed = tick;
				started = tick;
				return false;
			}
			// Distance counts as progress only when it drops by more than 0.05: from 2.0, a
			// reading of 1.96 is ignored while 1.94 is stored; infinite readings never count.
			if (Double.isFinite(observation.distance()) && observation.distance() + 0.05D < distance) {
				distance = observation.distance();
				progressed = tick;
			}
			// Alignment must rise by more than 0.01 over the best seen, so from 0.50 a reading of
			// 0.505 is ignored.
			if (Double.isFinite(observation.alignment()) && observation.alignment() > alignment + 0.01D) {
				alignment = observation.alignment();
				progressed = tick;
			}
			// A locked connector never expires. With start 0, last progress 100 and a stall window
			// of 1200, tick 1301 gives 1201 > 1200 and expires.
			return !observation.locked() && (tick - progressed > stallTicks || tick - started > procedureTicks);
		}
	}

}
