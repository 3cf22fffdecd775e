/*
 * Accumulates CPU nanoseconds per consumer for a single server tick, holding consumers weakly as
 * keys and the scope weakly inside each sample. record restarts the total whenever the scope or
 * tick changes, and load still reports the total during the following tick, so readers see the
 * finished sample of the previous tick.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** CPU time recorded per consumer for the current server tick. */
public final class ComputeExecution {
    private static final Map<Object, Sample> SAMPLES = new WeakHashMap<>();

    private ComputeExecution() {
    }

    public static void record(MinecraftServer server, Object consumer, long cpuNanos) {
        record(server, server.getTickCount(), consumer, cpuNanos);
    }

    /**
     * Negative input throws; a different scope or tick starts from zero, so 300 then 200 on tick
     * 10 gives 500, while a later record on tick 11 starts again from its own amount.
     */
    static synchronized void record(Object scope, int tick, Object consumer, long cpuNanos) {
        if (cpuNanos < 0L) {
            throw new IllegalArgumentException("Executed CPU work cannot be negative");
        }
        Sample previous = SAMPLES.get(consumer);
        long current = previous == null || previous.scope().get() != scope || previous.tick() != tick
                ? 0L
                : previous.cpuNanos();
        SAMPLES.put(consumer, new Sample(new WeakReference<>(scope), tick,
                SimulatedComputeProfiler.add(current, cpuNanos)));
    }

    /** Returns only a sample recorded on the given tick or the tick before it. */
    static synchronized long load(Object scope, int tick, Object consumer) {
        Sample sample = SAMPLES.get(consumer);
        // A sample from tick 10 is returned when loading on tick 10 or 11, and 0 on tick 9 or 12,
        // or when its scope has been collected or differs.
        return sample == null || sample.scope().get() != scope || tick < sample.tick() || tick - sample.tick() > 1
                ? 0L
                : sample.cpuNanos();
    }

    static synchronized void remove(Object consumer) {
        SAMPLES.remove(consumer);
    }

    private record Sample(WeakReference<Object> scope, int tick, long cpuNanos) {
    }
}
