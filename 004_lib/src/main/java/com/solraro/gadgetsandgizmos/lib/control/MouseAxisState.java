/*
 * Holds one mouse axis value in the range -1 to 1 and drops it to zero after a period without
 * fresh samples.
 */
package com.solraro.gadgetsandgizmos.lib.control;

/** Mouse axis value that returns to zero when no movement is sampled within a timeout. */
public final class MouseAxisState {
    private double value;
    private long lastMovement;
    private boolean sampled;

    public double value() {
        return value;
    }

    public void sample(double val, long tick) {
        if (!Double.isFinite(val)) return;
        // NaN and infinite samples are ignored entirely and do not refresh the timeout.
        value = Math.clamp(val, -1.0, 1.0);
        lastMovement = tick;
        sampled = true;
    }

    /** @return true when a sustained signal changed because no fresh movement arrived soon enough. */
    public boolean expire(long tick, int timeout) {
        // A timeout below 1 counts as 1, and a tick earlier than the last movement expires at
        // once. With the last sample at tick 100 and timeout 5, tick 105 expires.
        if (sampled && (tick < lastMovement || tick - lastMovement >= Math.max(1, timeout))) {
            boolean changed = value != 0.0;
            value = 0.0;
            sampled = false;
            return changed;
        }
        return false;
    }
}
