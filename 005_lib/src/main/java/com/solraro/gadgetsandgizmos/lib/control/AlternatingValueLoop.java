/*
 * Detects a value that flips back and forth between two levels on consecutive ticks with a steady
 * rhythm, and reports true once enough unbroken reversals have been seen. Each observe call either
 * extends the current pattern or restarts it from the new sample through start, which wipes all
 * learned state. The time each level is held is learned on its first change, and every later
 * change must match it within timingTolerance.
 */
package com.solraro.gadgetsandgizmos.lib.control;

public final class AlternatingValueLoop {
    private final int requiredReversals;
    private final double valueTolerance;
    private final long timingTolerance;
    /**
     * NaN marks an unset level; second stays NaN until the first reversal.
     */
    private double first = Double.NaN;
    private double second = Double.NaN;
    private double current;
    private long lastObservation = Long.MIN_VALUE;
    private long lastChange;
    private long firstDuration;
    private long secondDuration;
    private int reversals;

    public AlternatingValueLoop(int requiredReversals) {
        this(requiredReversals, 0.0D, 0L);
    }

    public AlternatingValueLoop(int requiredReversals, double valueTolerance, long timingTolerance) {
        // With four reversals, each level's duration has been learned once and then checked once
        // against a later change.
        if (requiredReversals < 4) throw new IllegalArgumentException("At least four reversals are required");
        if (valueTolerance < 0.0D || timingTolerance < 0L) throw new IllegalArgumentException("Tolerances cannot be negative");
        this.requiredReversals = requiredReversals;
        this.valueTolerance = valueTolerance;
        this.timingTolerance = timingTolerance;
    }

    public boolean observe(long tick, double value) {
        if (!Double.isFinite(value)) {
            clear();
            return false;
        }
        // A first sample, a tick going backwards or a skipped tick starts a new pattern; the
        // sentinel test comes first, so the subtraction is never reached for it.
        if (lastObservation == Long.MIN_VALUE || tick < lastObservation || tick - lastObservation > 1L) {
            start(tick, value);
            return false;
        }
        lastObservation = tick;
        var elapsed = tick - lastChange;
        var expected = current == first ? firstDuration : secondDuration;
        if (same(value, current)) {
            if (expected > 0L && elapsed > expected + timingTolerance) start(tick, value);
            return reversals >= requiredReversals;
        }
        // Restarts on a change within the same tick, on a third distinct value once both levels
        // are known, or on a change whose timing is off. Example: levels 0 and 15 each held 3
        // ticks with timingTolerance 0; a switch after 4 ticks restarts.
        if (elapsed <= 0L || !Double.isNaN(second) && !same(value, first) && !same(value, second) || expected > 0L && Math.abs(elapsed - expected) > timingTolerance) {
            start(tick, value);
            return false;
        }
        if (Double.isNaN(second)) second = value;
        if (current == first) firstDuration = elapsed;
        else secondDuration = elapsed;
        // current is snapped to the stored level so the exact == test for the expected duration
        // still holds when valueTolerance lets samples drift.
        current = same(value, first) ? first : second;
        lastChange = tick;
        // The cap keeps the counter from overflowing on long runs.
        reversals = Math.min(requiredReversals, reversals + 1);
        return reversals >= requiredReversals;
    }

    public void clear() {
        second = first = Double.NaN;
        lastObservation = Long.MIN_VALUE;
        secondDuration = firstDuration = 0L;
        reversals = 0;
    }

    private boolean same(double left, double right) {
        return Math.abs(left - right) <= valueTolerance;
    }

    private void start(long tick, double value) {
        clear();
        current = first = value;
        lastChange = lastObservation = tick;
    }
}
