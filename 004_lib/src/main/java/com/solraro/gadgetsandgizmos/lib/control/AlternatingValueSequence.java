/*
 * Tracks, per named field, the last accepted value, its tick and a reversal count. It reports
 * completion once every field has flipped between exactly low and high, one period apart, the
 * required number of times in a row. observe and complete must get ticks that do not go backwards,
 * because an earlier tick restarts a count or fails completion.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Tracks selected numeric fields alternating between two bounds once per period, enough times in a row. */
public final class AlternatingValueSequence {
    private final Set<String> fields;
    private final double low;
    private final double high;
    private final long period;
    private final int reversals;
    private final Map<String, Sample> samples = new HashMap<>();

    public AlternatingValueSequence(Set<String> fields, double low, double high, long period, int reversals) {
        if (fields.isEmpty() || !Double.isFinite(low) || !Double.isFinite(high) || low >= high
                || period <= 0L || reversals <= 0) throw new IllegalArgumentException("Invalid alternating sequence");
        this.fields = Set.copyOf(fields);
        this.low = low;
        this.high = high;
        this.period = period;
        this.reversals = reversals;
    }

    /** @return {@code true} when every selected channel has reversed between the bounds sufficiently often. */
    public boolean observe(long tick, Map<String, Double> values) {
        for (String field : fields) {
            Double val = values.get(field);
            // A field absent from this sample keeps its old state, but complete still needs a
            // sample for it.
            if (val == null) continue;
            // Any value other than exactly low or high, including NaN, erases the field's
            // progress.
            if (!Double.isFinite(val) || val != low && val != high) {
                samples.remove(field);
                continue;
            }
            Sample prev = samples.get(field);
            long elapsed = prev == null ? -1L : tick - prev.tick();
            // An unchanged value within the period keeps the existing sample.
            if (prev != null && elapsed >= 0L && elapsed <= period && val == prev.val()) continue;
            // Only a flip exactly one period later counts as a reversal; anything else restarts the count.
            int count = prev != null && elapsed == period && val != prev.val()
                    ? Math.min(reversals, prev.reversals() + 1) : 0;
            // With period 10 and reversals 2: low at tick 0 counts 0, high at 10 counts 1, and low
            // at 20 counts 2. The count then stays capped at 2 while flips keep arriving every 10
            // ticks.
            samples.put(field, new Sample(val, tick, count));
        }
        return complete(tick);
    }

    /** @return {@code true} when every field has reversed enough times and its last sample is within one period. */
    public boolean complete(long tick) {
        for (String field : fields) {
            Sample sample = samples.get(field);
            // A field that held its value for more than one period without flipping, or whose
            // sample is newer than tick, makes the sequence incomplete.
            if (sample == null || sample.reversals() < reversals || tick < sample.tick()
                    || tick - sample.tick() > period) return false;
        }
        return true;
    }

    public void clear() { samples.clear(); }

    private record Sample(double val, long tick, int reversals) {}
}
