/*
 * Chooses how many view sources to capture this frame from the average of up to 32 recent frame
 * intervals, in nanoseconds.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Arrays;

/** Limits the number of view captures per frame based on recent frame times. */
public final class ViewRefreshBudget {
    private final long[] samples = new long[32];
    private long prev;
    private long total;
    private int idx;
    private int count;

    public int allowance(long now, int sources, int refreshRate) {
        if (prev != 0L) {
            // A one-nanosecond floor keeps repeated or backward timestamps from recording zero;
            // gaps over one second are treated as pauses and not sampled.
            long elapsed = Math.max(1L, now - prev);
            if (elapsed <= 1_000_000_000L) {
                // Subtracting the overwritten slot keeps total equal to the sum of the stored
                // samples.
                total -= samples[idx];
                total += elapsed;
                samples[idx] = elapsed;
                idx = (idx + 1) % samples.length;
                count = Math.min(samples.length, count + 1);
            }
        }
        prev = now;
        if (sources <= 0) {
            return 0;
        }
        // With no samples, a 60 fps frame is assumed.
        double frame = count == 0 ? 1.6666666666666666E07 : (double) total / count;
        // Example: 10 sources at 20 Hz with 16.67 ms frames give 10 × 20 × 0.01667 = 3.33, rounded
        // up to 4.
        int needed = (int) Math.ceil((double) sources * Math.clamp(refreshRate, 1, 60) * frame / 1_000_000_000.0);
        return Math.clamp(needed, 1, sources);
    }

    public void reset() {
        Arrays.fill(samples, 0L);
        total = 0L;
        prev = 0L;
        count = 0;
        idx = 0;
    }
}
