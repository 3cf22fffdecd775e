/*
 * Turns periodic inventory snapshots into per-key consumption rates and an estimate of the time
 * left before stock runs out. Each sample compares the new amounts with the last baseline and
 * counts only drops as use. It adds any consumption recorded since the last sample and appends the
 * interval to a trimmed window. A backwards tick or a gap longer than the window discards that
 * history instead.
 */
package com.solraro.gadgetsandgizmos.lib.shipping;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FuelBurnTracker<K> {
    private static final int MINIMUM_WINDOW_TICKS = 20;

    private record Sample<K>(long ticks, Map<K, Double> used) {}

    private final ArrayDeque<Sample<K>> samples = new ArrayDeque<>();
    private final long window;
    private final Map<K, Double> consumed = new HashMap<>();
    private Map<K, Double> previous = Map.of();
    private long previousTick = Long.MIN_VALUE;

    public FuelBurnTracker(long windowTicks) {
        // Windows below 20 ticks are raised to 20, so trimming never works on a span shorter than
        // that.
        this.window = Math.max(MINIMUM_WINDOW_TICKS, windowTicks);
    }

    public void sample(long tick, Map<K, Double> amounts) {
        // Only an interval that advances and spans at most the window is measured; a gap or a
        // backwards tick resets history, while a repeated tick just replaces the baseline.
        if (previousTick != Long.MIN_VALUE && tick > previousTick && tick - previousTick <= window) {
            Map<K, Double> used = new HashMap<>(consumed);
            consumed.clear();
            previous.forEach((key, amount) -> {
                // Rises such as refills are ignored, and a key missing from the new amounts counts
                // its whole previous amount as used; keys that first appear in this sample add
                // nothing until the next one.
                double delta = amount - amounts.getOrDefault(key, 0.0);
                if (delta > 0.0 && Double.isFinite(delta)) used.merge(key, delta, Double::sum);
            });
            samples.addLast(new Sample<>(tick - previousTick, Map.copyOf(used)));
            // Drops the oldest intervals while the rest still cover the window, so the kept span
            // can exceed it: with a window of 100 and intervals of 60, 60 and 60, one is dropped,
            // leaving 120.
            long total = samples.stream().mapToLong(Sample::ticks).sum();
            while (samples.size() > 1 && total - samples.getFirst().ticks() >= window) total -= samples.removeFirst().ticks();
        } else if (previousTick != Long.MIN_VALUE && tick != previousTick) {
            samples.clear();
            consumed.clear();
        }
        baseline(tick, amounts);
    }

    public void baseline(long tick, Map<K, Double> amounts) {
        previousTick = tick;
        previous = Map.copyOf(amounts);
    }

    public void reset() {
        samples.clear();
        consumed.clear();
        previous = Map.of();
        previousTick = Long.MIN_VALUE;
    }

    /** Adds externally known consumption to the next inventory sample. */
    public void recordConsumption(Map<K, Double> amounts) {
        // Recorded amounts wait for the next measured interval and are cleared if that sample
        // resets history; non-positive and non-finite values are ignored.
        amounts.forEach((key, amount) -> {
            if (amount > 0.0 && Double.isFinite(amount)) consumed.merge(key, amount, Double::sum);
        });
    }

    public Map<K, Double> rates() {
        Map<K, Double> rates = new HashMap<>();
        long ticks = samples.stream().mapToLong(Sample::ticks).sum();
        if (ticks == 0L) return Map.of();
        // Dividing each sample's use by the shared tick total gives total use per tick: 5 and 15
        // fuel over 10 and 30 ticks yields 20 / 40 = 0.5.
        for (Sample<K> sample : samples) sample.used().forEach((key, value) -> rates.merge(key, value / ticks, Double::sum));
        return Map.copyOf(rates);
    }

    public double remainingTicks(Map<K, Double> amounts, Map<K, Double> fallbackRates) {
        return remainingTicks(amounts, fallbackRates, null);
    }

    /**
     * Uses the most constraining category rather than the combined amount.
     */
    public double remainingTicks(Map<K, Double> amounts, Map<K, Double> fallbackRates, Set<K> required) {
        Map<K, Double> rates = new HashMap<>(fallbackRates);
        // Measured rates override fallbacks only when positive, so a key with no recent use still
        // falls back.
        rates().forEach((key, value) -> { if (value > 0.0) rates.put(key, value); });
        // With no positive rate among the considered keys the result stays positive infinity;
        // otherwise 100 coal at 2 per tick and 30 lava at 0.5 gives min(50, 60) = 50, and a
        // negative amount counts as zero.
        double remaining = Double.POSITIVE_INFINITY;
        for (Map.Entry<K, Double> entry : rates.entrySet()) {
            if (required != null && !required.contains(entry.getKey())) continue;
            if (entry.getValue() > 0.0) remaining = Math.min(remaining,
                    Math.max(0.0, amounts.getOrDefault(entry.getKey(), 0.0)) / entry.getValue());
        }
        return remaining;
    }
}
