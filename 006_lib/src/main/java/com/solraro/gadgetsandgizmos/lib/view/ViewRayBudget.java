package com.solraro.gadgetsandgizmos.lib.view;

/** Whole rays per second, with the fractional part carried across consecutive game ticks. */
public final class ViewRayBudget {
    public static final int TICKS_PER_SECOND = 20;
    public static final int MAX_PER_SECOND = 1_280;
    private long tick = Long.MIN_VALUE;
    private double remainder;

    /** Call once per game tick; duplicate calls in the same tick return zero. */
    public int next(long tick, double requestedPerSecond) {
        if (this.tick == tick) return 0;
        // Skipping a tick drops the carried fraction.
        if (this.tick != tick - 1L) remainder = 0.0;
        this.tick = tick;
        double perSecond = Double.isFinite(requestedPerSecond) ? Math.clamp(requestedPerSecond, 0.0, MAX_PER_SECOND) : 0.0;
        if (perSecond == 0.0) { remainder = 0.0; return 0; }
        // Example: 30 per second adds 1.5 per tick, emitting 1, 2, 1, 2 rays.
        remainder += perSecond / TICKS_PER_SECOND;
        // The epsilon absorbs rounding so an accumulated whole number is not floored one short.
        int emitted = (int) Math.floor(remainder + 1.0E-9);
        remainder = Math.max(0.0, remainder - emitted);
        return emitted;
    }
}
