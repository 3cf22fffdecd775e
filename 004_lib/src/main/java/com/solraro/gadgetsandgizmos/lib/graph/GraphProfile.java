/*
 * A published profiling snapshot of a graph: ticks sampled, their total, last and peak time, and
 * per node id its calls with self, inclusive and peak self time (nanoseconds).
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record GraphProfile(long ticks, long totalNanos, long lastNanos, long maxNanos, Map<String, Node> nodes) {
    public static final GraphProfile EMPTY = new GraphProfile(0, 0, 0, 0, Map.of());

    public GraphProfile {
        nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
    }

    public long averageNanos() {
        return ticks == 0 ? 0 : totalNanos / ticks;
    }

    public record Node(long calls, long selfNanos, long inclusiveNanos, long maxSelfNanos) {
        public long averageNanos() {
            return calls == 0 ? 0 : selfNanos / calls;
        }

        public long averageInclusiveNanos() {
            return calls == 0 ? 0 : inclusiveNanos / calls;
        }

        /** Two samples of the same node combined: counts and times add, the peak is the larger. */
        public Node plus(Node other) {
            return new Node(calls + other.calls, selfNanos + other.selfNanos,
                    inclusiveNanos + other.inclusiveNanos, Math.max(maxSelfNanos, other.maxSelfNanos));
        }
    }
}
