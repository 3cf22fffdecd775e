/*
 * Drives a vessel to a target chosen by name through a Host, advancing one step per tick call.
 * start resolves and validates the name, cancels any current operation and enters WAITING; tick
 * re-checks validity and reservation every call, then moves WAITING to NAVIGATING to DOCKING to
 * COMPLETE, dropping back to WAITING on a held reservation or a retried timeout. Every failure
 * goes through fail, which stops movement and releases the target as abandoned, while cancel
 * releases it as not abandoned only from COMPLETE. findNamed picks the nearest valid candidate
 * whose label matches a name, ignoring case.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Cancellable end-to-end docking operation: reservation, navigation, physical dock, connector
 * capture, timeout handling and cleanup are all owned by one deterministic state machine.
 */
public final class NamedDockingOperation<T> {
	public enum Phase {
		IDLE,
		WAITING,
		NAVIGATING,
		DOCKING,
		COMPLETE,
		FAILED
	}

	/** Distinguishes waiting for access from permanent destination loss. */
	public enum Reservation {
		WAITING,
		GRANTED,
		INVALID
	}

	public interface Host<T> {
		Optional<T> resolve(String rawName);

		boolean valid(T target);

		/** Reserves or holds access; {@code navigating} is true once docking has been committed. */
		Reservation reserve(T target, boolean navigating);

		default boolean waitForReservation(T target) {
			return true;
		}

		/** Advances the current navigation phase; false fails the operation. */
		boolean navigate(T target);

		/** True once the vessel has reached the final approach. */
		boolean approachReached(T target);

		/** Applies the target-specific docking controller; false fails the operation. */
		boolean dock(T target);

		boolean locked(T target);

		/** True while the target holds off docking; restarts the docking timer. */
		default boolean waitingForClearance(T target) {
			return false;
		}

		/** Connector evidence for the stall check; null falls back to the plain docking timeout. */
		default ConnectorCapture.Observation captureObservation(T target) {
			return null;
		}

		/** Returns true to restart the operation from waiting after a docking timeout. */
		default boolean retryDocking(T target) {
			return false;
		}

		void stopMovement();

		/** Releases the reservation; {@code abandoned} is false when the operation completed. */
		void release(T target, boolean abandoned);
	}

	private final Host<T> host;
	private final long dockingTimeout;
	private T target;
	private String name = "";
	private Phase phase = Phase.IDLE;
	/**
	 * Tick at which docking began or clearance last held it off; the plain timeout counts from
	 * here.
	 */
	private long dockingStarted;
	private final ConnectorCapture.Progress captureProgress = new ConnectorCapture.Progress();

	public NamedDockingOperation(Host<T> host, long dockingTimeout) {
		if (host == null || dockingTimeout < 1) {
			throw new IllegalArgumentException("Host and positive docking timeout are required");
		}
		this.host = host;
		this.dockingTimeout = dockingTimeout;
	}

	public boolean start(String requested) {
		String next = requested == null ? "" : requested.trim();
		if (next.isEmpty()) {
			return false;
		}
		Optional<T> resolved = host.resolve(next);
		if (resolved.isEmpty() || !host.valid(resolved.get())) {
			return false;
		}
		// The current operation is cancelled only after the new name resolves to a valid target,
		// so a bad name leaves it untouched.
		cancel();
		target = resolved.get();
		name = next;
		phase = Phase.WAITING;
		captureProgress.reset();
		return true;
	}

	public void tick(long tick) {
		// IDLE and FAILED stay put until start; COMPLETE still ticks so a lost lock or reservation
		// can fail it.
		if (target == null || phase == Phase.IDLE || phase == Phase.FAILED) {
			return;
		}
		if (!host.valid(target)) {
			fail();
			return;
		}
		// Tells the host whether docking is committed, which holds the reservation through DOCKING
		// and COMPLETE.
		boolean committed = phase == Phase.DOCKING || phase == Phase.COMPLETE;
		Reservation reservation = host.reserve(target, committed);
		if (reservation == Reservation.INVALID) {
			fail();
			return;
		}
		if (phase == Phase.COMPLETE) {
			// A completed operation fails once the reservation is no longer granted or the
			// connector unlocks.
			if (reservation != Reservation.GRANTED || !host.locked(target)) {
				fail();
			}
			return;
		}
		if (reservation == Reservation.WAITING) {
			// Movement is stopped only on leaving an active phase, not again on each waiting tick.
			if (phase != Phase.WAITING) {
				host.stopMovement();
			}
			phase = Phase.WAITING;
			if (!host.waitForReservation(target)) {
				fail();
			}
			return;
		}
		// A connector that has already locked completes the operation.
		if (host.locked(target)) {
			host.stopMovement();
			phase = Phase.COMPLETE;
			return;
		}
		if (phase == Phase.WAITING) {
			phase = Phase.NAVIGATING;
		}
		if (phase == Phase.NAVIGATING) {
			if (!host.navigate(target)) {
				fail();
				return;
			}
			if (!host.approachReached(target)) {
				return;
			}
			// Entering DOCKING stamps the start and clears capture progress so both timers begin
			// fresh, then falls through to the first docking step in the same tick.
			dockingStarted = tick;
			captureProgress.reset();
			phase = Phase.DOCKING;
		}
		if (phase == Phase.DOCKING) {
			if (!host.dock(target)) {
				fail();
				return;
			}
			// Clearance moves only the plain timeout start; connector-based expiry keeps its own
			// stamps.
			if (host.waitingForClearance(target)) {
				dockingStarted = tick;
			}
			if (host.locked(target)) {
				host.stopMovement();
				phase = Phase.COMPLETE;
			} else {
				ConnectorCapture.Observation observation = host.captureObservation(target);
				// Without an observation the plain timeout applies: started at 100 with timeout
				// 200, it expires at tick 300. With one, Progress uses the 1200-tick stall window
				// and dockingTimeout as its total budget.
				boolean expired = observation == null
					? tick - dockingStarted >= dockingTimeout
					: captureProgress.expired(tick, observation, ConnectorCapture.STALL_TICKS, dockingTimeout);
				if (expired) {
					// A retry returns to WAITING with the reservation kept, so the next tick
					// reserves and navigates again.
					if (host.retryDocking(target)) {
						host.stopMovement();
						captureProgress.reset();
						phase = Phase.WAITING;
					} else {
						fail();
					}
				}
			}
		}
	}

	public void cancel() {
		if (target != null) {
			host.stopMovement();
			// A completed operation is released as not abandoned.
			host.release(target, phase != Phase.COMPLETE);
		}
		target = null;
		phase = Phase.IDLE;
		name = "";
	}

	private void fail() {
		host.stopMovement();
		// The name is kept after failure, so name() still reports the failed target.
		host.release(target, true);
		target = null;
		phase = Phase.FAILED;
	}

	public Phase phase() {
		return phase;
	}

	public String name() {
		return name;
	}

	public boolean pending() {
		return phase == Phase.WAITING || phase == Phase.NAVIGATING || phase == Phase.DOCKING;
	}

	public boolean complete() {
		return phase == Phase.COMPLETE;
	}

	/** Case-insensitive, nearest exact-label resolver. */
	public static <T> Optional<T> findNamed(
		Collection<T> candidates,
		String name,
		Function<T, String> label,
		Predicate<T> valid,
		ToDoubleFunction<T> distance
	) {
		// A null or blank name matches nothing, and labels are trimmed before the case-insensitive
		// comparison.
		String requested = name == null ? "" : name.trim();
		if (requested.isEmpty()) {
			return Optional.empty();
		}
		return candidates.stream()
			.filter(candidate -> {
				String candidateName = label.apply(candidate);
				return candidateName != null && requested.equalsIgnoreCase(candidateName.trim());
			})
			.filter(valid)
			.min(Comparator.comparingDouble(candidate -> {
				double value = distance.applyAsDouble(candidate);
				// Non-finite distances sort last and negatives clamp to zero, so a distance of -3
				// ties with an exact 0.
				return Double.isFinite(value) ? Math.max(0.0D, value) : Double.POSITIVE_INFINITY;
			}));
	}
}
