/*
 * Keeps the previous and latest value of an animated number with the tick of the latest change, so
 * sample blends between them during that tick and returns the latest value on any other.
 */
package com.solraro.gadgetsandgizmos.lib.util;

/** Smooths a numeric value between the two most recent ticks. */
public final class TickInterpolation {
    private double prev;
    private double current;
    private long updateTick;
    private boolean initialized;

    public void reset(double value, long tick) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("A finite animation value is required");
        }
        current = prev = value;
        updateTick = tick;
        initialized = true;
    }

    /**
     * Adds a new value. A discontinuity or an earlier tick seeds the new value instead of
     * tweening toward it.
     */
    public void update(double value, long tick, boolean discontinuity) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("A finite animation value is required");
        }
        if (!initialized || discontinuity || tick < updateTick) {
            reset(value, tick);
            return;
        }
        // An unchanged value leaves the tick alone, so later ticks show the held value.
        if (Double.compare(value, current) == 0) return;
        prev = current;
        current = value;
        updateTick = tick;
    }

    public double sample(long tick, float partialTicks) {
        // prev 10, current 20 and partialTicks 0.25 give 12.5; partialTicks is clamped to 0–1, and
        // NaN or infinity count as 0.
        if (tick != updateTick) return current;
        double progress = Float.isFinite(partialTicks)
            ? Math.max(0, Math.min(1, partialTicks))
            : 0;
        return prev + (current - prev) * progress;
    }
}
