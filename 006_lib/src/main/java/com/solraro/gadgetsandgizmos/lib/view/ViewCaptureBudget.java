package com.solraro.gadgetsandgizmos.lib.view;

/**
 * Keeps background view captures to a share of wall time. Each completed capture charges its cost
 * (nanoseconds, capped at maxMillis) and holds the next capture back until the cost is that share
 * of the time since: with share 0.05 a capture costing 2 ms waits 40 ms. A later, larger charge
 * for the same capture (a GPU timing arriving after the CPU one) only pushes the wait further.
 */
public final class ViewCaptureBudget {
    private final long maxCost;
    private final double share;
    private long readyAt = Long.MIN_VALUE;

    public ViewCaptureBudget(double maxMillis, double share) {
        if (!(maxMillis > 0.0) || !(share > 0.0) || share > 1.0) {
            throw new IllegalArgumentException("maxMillis must be positive and share within (0, 1]");
        }
        this.maxCost = (long) (maxMillis * 1_000_000.0);
        this.share = share;
    }

    public boolean ready(long now) {
        return now >= readyAt;
    }

    public void completed(long at, long cost) {
        long charged = Math.clamp(cost, 0L, maxCost);
        readyAt = Math.max(readyAt, at + (long) (charged / share));
    }

    public void reset() {
        readyAt = Long.MIN_VALUE;
    }
}
