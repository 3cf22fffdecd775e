/*
 * Drives a vessel to a named target through waiting for a reservation, navigating to its approach,
 * docking and holding the lock, with every world effect delegated to the Host. start() resolves
 * and checks the name, and tick() must then be called each game tick. Each call re-checks validity
 * and the reservation. A host refusal fails the operation and releases the target with expiry, as
 * does a dock not locked within the timeout. IDLE and FAILED stay put until the next start().
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/** Coordinates name lookup with a time-bounded reserve/navigate/dock lifecycle. */
public final class NamedDockingOperation<T> {
    public enum Phase { IDLE, WAITING, NAVIGATING, DOCKING, COMPLETE, FAILED }

    /** WAITING holds the operation in place; INVALID fails it. */
    public enum Reservation { WAITING, GRANTED, INVALID }

    /**
     * reserve is asked again on every tick, with committed true once docking has begun or
     * completed.
     */
    public interface Host<T> {
        Optional<T> resolve(String name);
        boolean valid(T target);
        Reservation reserve(T target, boolean committed);
        /** Returning false fails the operation while it waits for a reservation. */
        default boolean waitForReservation(T target) { return true; }
        /** Drives toward the target's approach. Returns false on failure. */
        boolean navigate(T target);
        boolean approachReached(T target);
        /** Advances the approach into docking. Returns false if docking cannot start or fails. */
        boolean dock(T target);
        boolean locked(T target);
        /** While this returns true, the docking timeout is restarted. */
        default boolean waitingForClearance(T target) { return false; }
        void stopMovement();
        void release(T target, boolean expire);
    }

    private final Host<T> host;
    private final long dockingTimeout;
    /**
     * Null whenever the phase is IDLE or FAILED.
     */
    private T target;
    private String name = "";
    private Phase phase = Phase.IDLE;
    /**
     * Set when the approach is reached; the docking timeout is measured from it.
     */
    private long dockingStarted;

    public NamedDockingOperation(Host<T> host, long dockingTimeout) {
        if (host == null || dockingTimeout < 1L) throw new IllegalArgumentException("Host and positive docking timeout are required");
        this.host = host;
        this.dockingTimeout = dockingTimeout;
    }

    public boolean start(String requestedName) {
        // A null or blank name is rejected before the host is consulted.
        String normalized = requestedName == null ? "" : requestedName.trim();
        if (normalized.isEmpty()) return false;
        Optional<T> resolved = host.resolve(normalized);
        if (resolved.isEmpty() || !host.valid(resolved.get())) return false;
        // Cancelling only after a successful lookup means a failed start leaves the current
        // operation running.
        cancel();
        target = resolved.get();
        name = normalized;
        phase = Phase.WAITING;
        return true;
    }

    public void tick(long tick) {
        // IDLE and FAILED are inert; only start() leaves them.
        if (target == null || phase == Phase.IDLE || phase == Phase.FAILED) return;
        if (!host.valid(target)) { fail(); return; }

        // committed tells the host the vessel is already docking or docked.
        boolean committed = phase == Phase.DOCKING || phase == Phase.COMPLETE;
        Reservation reservation = host.reserve(target, committed);
        if (reservation == Reservation.INVALID) { fail(); return; }
        if (phase == Phase.COMPLETE) {
            // A completed dock fails only when the reservation or the lock is lost.
            if (reservation != Reservation.GRANTED || !host.locked(target)) fail();
            return;
        }
        if (reservation == Reservation.WAITING) {
            // Losing the reservation mid-route stops movement once, on the change back to WAITING;
            // a later grant re-enters NAVIGATING and restarts the timer when the approach is
            // reached again.
            if (phase != Phase.WAITING) host.stopMovement();
            phase = Phase.WAITING;
            if (!host.waitForReservation(target)) fail();
            return;
        }

        // A target already locked completes without navigating.
        if (host.locked(target)) {
            host.stopMovement();
            phase = Phase.COMPLETE;
            return;
        }

        if (phase == Phase.WAITING) phase = Phase.NAVIGATING;
        if (phase == Phase.NAVIGATING) {
            if (!host.navigate(target)) { fail(); return; }
            if (!host.approachReached(target)) return;
            // Reaching the approach falls through so docking begins in the same tick.
            dockingStarted = tick;
            phase = Phase.DOCKING;
        }

        if (phase == Phase.DOCKING) {
            if (!host.dock(target)) { fail(); return; }
            if (host.waitingForClearance(target)) dockingStarted = tick;
            // With a timeout of 100 and docking started at tick 500, an unlocked target fails at
            // tick 600 unless clearance waiting moved the start later.
            if (host.locked(target)) {
                host.stopMovement();
                phase = Phase.COMPLETE;
            } else if (tick - dockingStarted >= dockingTimeout) {
                fail();
            }
        }
    }

    /** Stops and releases the current target, if any, and returns to idle. */
    public void cancel() {
        if (target != null) {
            host.stopMovement();
            // A completed dock is released with expire false; any earlier phase is released as
            // expired.
            host.release(target, phase != Phase.COMPLETE);
        }
        target = null;
        phase = Phase.IDLE;
        name = "";
    }

    /**
     * Unlike cancel, keeps the name, so name() still reports the failed target, and the release
     * always expires.
     */
    private void fail() {
        host.stopMovement();
        host.release(target, true);
        target = null;
        phase = Phase.FAILED;
    }

    public Phase phase() { return phase; }
    public String name() { return name; }
    public boolean pending() { return phase == Phase.WAITING || phase == Phase.NAVIGATING || phase == Phase.DOCKING; }
    public boolean complete() { return phase == Phase.COMPLETE; }

    /** Picks the nearest valid case-insensitive name match; ties keep the first in iteration order. */
    public static <T> Optional<T> findNamed(Collection<T> candidates, String requestedName, Function<T, String> name,
                                            Predicate<T> valid, ToDoubleFunction<T> distance) {
        String normalized = requestedName == null ? "" : requestedName.trim();
        if (normalized.isEmpty()) return Optional.empty();
        return candidates.stream()
                .filter(candidate -> {
                    String actual = name.apply(candidate);
                    // Both names are trimmed and compared ignoring case; candidates with a null
                    // name never match.
                    return actual != null && normalized.equalsIgnoreCase(actual.trim());
                })
                .filter(valid)
                .min(Comparator.comparingDouble(candidate -> {
                    double value = distance.applyAsDouble(candidate);
                    // NaN or infinite distances rank last and negative ones count as zero, so NaN
                    // cannot upset the ordering.
                    return Double.isFinite(value) ? Math.max(0.0, value) : Double.POSITIVE_INFINITY;
                }));
    }
}
