/*
 * Drives a docking attempt toward a named target, advancing once per tick through waiting for a
 * reservation, navigating, docking and a locked complete state. All world effects go through the
 * Host, which resolves, validates, reserves, moves, docks, checks the lock, stops and releases.
 * start resolves the name and enters WAITING, then tick must be called with the current game time;
 * cancel and internal failure both stop movement and release the target. findNamed is a standalone
 * helper for choosing a target.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Docking state machine for a named target; reservation, movement and locking are
 * delegated to the host.
 */
public final class NamedDockingOperation<T> {
    public enum Phase { IDLE, WAITING, NAVIGATING, DOCKING, COMPLETE, FAILED }
    public enum Reservation { WAITING, GRANTED, INVALID }

    public interface Host<T> {
        Optional<T> resolve(String name);
        boolean valid(T target);
        Reservation reserve(T target, boolean committed);
        default boolean waitForReservation(T target) { return true; }
        boolean navigate(T target);
        boolean approachReached(T target);
        boolean dock(T target);
        boolean locked(T target);
        void stopMovement();
        void release(T target, boolean aborted);
    }

    private final Host<T> host;
    /**
     * Longest time, in gameTime units, allowed in DOCKING after the approach is reached; must be
     * at least 1.
     */
    private final long dockingTimeout;
    private String name = "";
    private T target;
    private Phase phase = Phase.IDLE;
    private long dockingStarted;

    public NamedDockingOperation(Host<T> host, long dockingTimeout) {
        if (host == null || dockingTimeout < 1) {
            throw new IllegalArgumentException("Host and positive docking timeout are required");
        }
        this.host = host;
        this.dockingTimeout = dockingTimeout;
    }

    public boolean start(String requestedName) {
        String next = requestedName == null ? "" : requestedName.trim();
        if (next.isEmpty()) return false;
        Optional<T> resolved = host.resolve(next);
        if (resolved.isEmpty() || !host.valid(resolved.get())) return false;
        // Cancelling only after the new target resolves means a failed start leaves a running
        // operation untouched.
        cancel();
        target = resolved.get();
        name = next;
        phase = Phase.WAITING;
        return true;
    }

    public void tick(long gameTime) {
        // FAILED stays until start or cancel; fail also clears the target, so no further host
        // calls happen.
        if (target == null || phase == Phase.IDLE || phase == Phase.FAILED) return;
        if (!host.valid(target)) {
            fail();
            return;
        }

        // committed is true from DOCKING onward, so the host is told whether docking has begun.
        boolean committed = phase == Phase.DOCKING || phase == Phase.COMPLETE;
        Reservation reservation = host.reserve(target, committed);
        if (reservation == Reservation.INVALID) {
            fail();
            return;
        }
        if (phase == Phase.COMPLETE) {
            // A completed dock stays complete only while the reservation is still granted and the
            // target still reports locked.
            if (reservation != Reservation.GRANTED || !host.locked(target)) fail();
            return;
        }
        if (reservation == Reservation.WAITING) {
            // Losing the reservation mid-approach stops movement and returns to WAITING; the host
            // may end the wait by returning false.
            if (phase != Phase.WAITING) host.stopMovement();
            phase = Phase.WAITING;
            if (!host.waitForReservation(target)) fail();
            return;
        }
        if (host.locked(target)) {
            host.stopMovement();
            phase = Phase.COMPLETE;
            return;
        }
        // WAITING falls through to NAVIGATING in the same tick, and reaching the approach falls
        // through to DOCKING, so one tick can cross several phases.
        if (phase == Phase.WAITING) phase = Phase.NAVIGATING;
        if (phase == Phase.NAVIGATING) {
            if (!host.navigate(target)) {
                fail();
                return;
            }
            if (!host.approachReached(target)) return;
            dockingStarted = gameTime;
            phase = Phase.DOCKING;
        }
        if (phase == Phase.DOCKING) {
            if (!host.dock(target)) {
                fail();
                return;
            }
            if (host.locked(target)) {
                host.stopMovement();
                phase = Phase.COMPLETE;
            } else if (gameTime - dockingStarted >= dockingTimeout) {
                fail();
            }
        }
    }

    public void cancel() {
        if (target != null) {
            host.stopMovement();
            host.release(target, phase != Phase.COMPLETE);
        }
        target = null;
        phase = Phase.IDLE;
        name = "";
    }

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

    /** Chooses the nearest exact case-insensitive name match, with stable ties. */
    public static <T> Optional<T> findNamed(Collection<T> candidates, String requestedName,
            Function<T, String> name, Predicate<T> valid, ToDoubleFunction<T> distance) {
        String requested = requestedName == null ? "" : requestedName.trim();
        if (requested.isEmpty()) return Optional.empty();
        return candidates.stream()
                .filter(candidate -> {
                    String candidateName = name.apply(candidate);
                    return candidateName != null && requested.equalsIgnoreCase(candidateName.trim());
                })
                .filter(valid)
                .min(Comparator.comparingDouble(candidate -> {
                    double value = distance.applyAsDouble(candidate);
                    // Non-finite distances sort last and negatives count as zero; min keeps the
                    // first of equal candidates, so ties follow iteration order.
                    return Double.isFinite(value) ? Math.max(0.0, value) : Double.POSITIVE_INFINITY;
                }));
    }
}
