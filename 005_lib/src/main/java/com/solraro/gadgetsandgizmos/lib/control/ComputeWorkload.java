/*
 * Owners publish their latest Sample into a weak map keyed by owner, so an entry also disappears
 * once its owner is garbage collected. combined prunes stale previews and folds the rest into the
 * applied sample.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Combines recently published workload samples with the applied one.
 */
public final class ComputeWorkload {

    public record Sample(int nodes, int wires, int storageNodes, long cpuNanos) {
        /**
         * Field-wise maximum, so the result can mix fields from both: (3,1,0,5) and (2,4,0,1) give
         * (3,4,0,5).
         */
        public Sample max(Sample other) {
            return new Sample(Math.max(nodes, other.nodes), Math.max(wires, other.wires),
                    Math.max(storageNodes, other.storageNodes), Math.max(cpuNanos, other.cpuNanos));
        }
    }

    private final Map<Object, Entry> previews = new WeakHashMap<>();

    public void publish(Object owner, long tick, Sample sample) {
        // A new publish replaces that owner's previous entry.
        previews.put(owner, new Entry(tick, sample));
    }

    public void remove(Object owner) {
        previews.remove(owner);
    }

    public void clear() {
        previews.clear();
    }

    public Sample combined(long tick, Sample applied) {
        // Drops previews stamped after the query tick or more than 40 ticks before it; a preview
        // from tick 100 survives queries at ticks 100 to 140 only.
        previews.values().removeIf(entry -> tick < entry.tick || tick - entry.tick > 40L);
        for (Entry entry : previews.values()) {
            applied = applied.max(entry.sample);
        }
        return applied;
    }

    private record Entry(long tick, Sample sample) {}
}
