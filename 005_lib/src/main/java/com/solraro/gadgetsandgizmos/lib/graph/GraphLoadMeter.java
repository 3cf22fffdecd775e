/*
 * Keeps a ring buffer of the most recent timing samples in nanoseconds. A running total gives the
 * plain average, and a sorted copy gives an average that ignores the slowest tenth.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Arrays;

public final class GraphLoadMeter {
    public static final int DEFAULT_WINDOW = 100;

    public static final int WARMUP_SAMPLES = 20;

    private final long[] samples;

    private int count, next;

    private long total;

    public GraphLoadMeter() {
        this(DEFAULT_WINDOW);
    }

    public GraphLoadMeter(int window) {
        if (window < 1) throw new IllegalArgumentException("The load window needs at least one sample");

        samples = new long[window];
    }

    public void sample(long nanos) {
        // Negative durations are counted as zero.
        long val = Math.max(0, nanos);

        // Once the buffer is full, the oldest sample, at the write index, leaves the total before
        // being overwritten.
        if (count == samples.length) total -= samples[next];

        else count++;

        samples[next] = val;

        total += val;

        next = (next + 1) % samples.length;
    }

    public long averageNanos() {
        return count == 0 ? 0 : total / count;
    }

    public int samples() {
        return count;
    }

    public long steadyAverageNanos() {
        if (count == 0) return 0;

        // Until the buffer fills, samples occupy indices 0 to count - 1, so the copy holds exactly
        // the stored samples.
        long[] sorted = Arrays.copyOf(samples, count);

        Arrays.sort(sorted);

        // Drop the slowest tenth of the samples before averaging.
        int kept = Math.max(1, count - count / 10);

        // With 25 samples, 2 are dropped and the fastest 23 averaged. Below 10 samples, none are
        // dropped.
        long sum = 0;

        for (int idx = 0; idx < kept; idx++) sum += sorted[idx];

        return sum / kept;
    }

    public long settledNanos() {
        // Reports 0 until 20 samples have been taken.
        return count < WARMUP_SAMPLES ? 0 : steadyAverageNanos();
    }

    public void reset() {
        Arrays.fill(samples, 0);

        count = 0;
        next = 0;
        total = 0;
    }

}
