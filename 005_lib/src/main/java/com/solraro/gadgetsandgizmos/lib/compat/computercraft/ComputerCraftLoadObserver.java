/*
 * Sums the positive values reported for the computer-task and server-task events and ignores every
 * other metric. drain returns the total and resets it in one atomic step, so each value is counted
 * in exactly one drain even when observe runs on other threads.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.core.metrics.Metric;
import dan200.computercraft.core.metrics.Metrics;
import dan200.computercraft.core.metrics.MetricsObserver;

import java.util.concurrent.atomic.AtomicLong;

/** Accumulates time spent on ComputerCraft computer and server tasks. */
public final class ComputerCraftLoadObserver implements MetricsObserver {
    private final AtomicLong nanos = new AtomicLong();

    @Override public void observe(Metric.Counter counter) {
        // Counters do not contribute to load.
    }

    @Override public void observe(Metric.Event event, long value) {
        if (value > 0 && (event == Metrics.COMPUTER_TASKS || event == Metrics.SERVER_TASKS)) {
            // Zero and negative values are skipped, so the total never decreases between drains.
            nanos.addAndGet(value);
        }
    }

    public long drain() {
        return nanos.getAndSet(0);
    }
}
