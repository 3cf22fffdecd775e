package com.solraro.gadgetsandgizmos.lib.view;

/** Tracks the next capture deadline for a refresh rate, in nanoseconds. */
public final class ViewRefreshSchedule {
    private long next;
    private int rate;

    public long deadline() {
        return next;
    }

    public boolean ready(long now, int refreshRate) {
        int val = Math.clamp(refreshRate, 1, 60);
        // A rate change makes a capture due immediately.
        if (rate != val) {
            rate = val;
            next = now;
        }
        return now >= next;
    }

    public void captured(long now) {
        long interval = 1_000_000_000L / Math.max(1, rate);
        // Skips whole missed intervals. With a 50 ms interval, next 100 ms and now 230 ms, next
        // becomes 250 ms.
        next += (Math.max(0L, now - next) / interval + 1L) * interval;
    }

    /** Aligns the next deadline to the given phase without replaying missed intervals. */
    public void captured(long now, long phase) {
        long interval = 1_000_000_000L / Math.max(1, rate);
        // With a 50 ms interval, phase 0 and now 230 ms, next becomes 250 ms. The result is always
        // after now.
        next = now + interval - Math.floorMod(now - phase, interval);
    }
}
