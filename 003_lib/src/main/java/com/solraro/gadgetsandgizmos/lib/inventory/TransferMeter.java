/*
 * Adds the items moved in and out during each game tick into a ring of buckets keyed by tick
 * number, and averages the last 20 finished ticks on request. record only writes and rates only
 * reads, and both read the same clock.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.Arrays;
import java.util.function.LongSupplier;

// Rolling per-tick throughput ring; the caller supplies the clock.
public final class TransferMeter {
    public static final int WINDOW_TICKS = 20;

    private final LongSupplier clock;
    /**
     * The ring has one bucket more than the window, so the current tick never overwrites the
     * oldest tick still being averaged: tick t uses bucket t mod 21, while t - 20 uses a different
     * one.
     */
    private final long[] ticks = new long[WINDOW_TICKS + 1];
    private final long[] inputs = new long[WINDOW_TICKS + 1];
    private final long[] outputs = new long[WINDOW_TICKS + 1];

    public TransferMeter(LongSupplier clock) {
        this.clock = clock;
        // MIN_VALUE marks an unused bucket. Its computed age always falls outside 1..20, so rates
        // skips it.
        Arrays.fill(ticks, Long.MIN_VALUE);
    }

    public void record(long input, long output) {
        if (input <= 0 && output <= 0) return;

        long tick = clock.getAsLong();
        int slot = Math.floorMod(tick, ticks.length);
        if (ticks[slot] != tick) {
            ticks[slot] = tick;
            inputs[slot] = 0;
            outputs[slot] = 0;
        }
        inputs[slot] = add(inputs[slot], Math.max(0, input));
        outputs[slot] = add(outputs[slot], Math.max(0, output));
    }

    public Rates rates() {
        long now = clock.getAsLong();
        double input = 0;
        double output = 0;

        for (int i = 0; i < ticks.length; i++) {
            long age = now - ticks[i];
            // Age 0 skips the current tick, which is still filling. For example, 64 items recorded
            // at tick 100 and read at tick 101 give 64 / 20 = 3.2 per tick.
            if (age <= 0 || age > WINDOW_TICKS) continue;
            input += inputs[i];
            output += outputs[i];
        }
        return new Rates(input / WINDOW_TICKS, output / WINDOW_TICKS);
    }

    private static long add(long left, long right) {
        // Saturates at Long.MAX_VALUE instead of wrapping; callers pass only non-negative right
        // values.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    public record Rates(double input, double output) {
        public static final Rates ZERO = new Rates(0, 0);
        public Rates plus(Rates other) { return new Rates(input + other.input, output + other.output); }
    }
}
