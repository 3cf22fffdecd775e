package com.solraro.gadgetsandgizmos.lib.view;

/** Fixed-rate refresh clock, with the rate clamped to 1-60 Hz. */
public final class ViewRefreshSchedule {
    private long next;
    private int rate;

    public boolean ready(long nowNanos, int hertz) {
        int coerced = Math.clamp(hertz, 1, 60);
        // A rate change makes the schedule ready at once.
        if (rate != coerced) { rate = coerced; next = nowNanos; }
        return nowNanos >= next;
    }

    public void captured(long nowNanos) {
        long interval = 1_000_000_000L / Math.max(1, rate);
        // Skips missed frames in whole intervals: at 20 Hz, a capture 120 ms late moves next
        // forward 150 ms.
        next += (Math.max(0L, nowNanos - next) / interval + 1L) * interval;
    }

    /** Aligns the next deadline to the given phase. */
    public void captured(long nowNanos, long phaseNanos) {
        long interval = 1_000_000_000L / Math.max(1, rate);
        next = nowNanos + interval - Math.floorMod(nowNanos - phaseNanos, interval);
    }
}
