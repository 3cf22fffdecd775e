/*
 * Keeps the latest submitted value and submitting player for each output key, in insertion order.
 * Readers use valueOrDefault, submission or snapshot, and retainKeys prunes keys that are no
 * longer valid.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public final class GraphInteractionOutputs<V> {
    private final Map<String, Submission<V>> outputs = new LinkedHashMap<>();

    /**
     * A null key or null value throws, while playerId may be null. Resubmitting a key replaces its
     * entry but keeps its original position.
     */
    public void submit(String key, V val, UUID playerId) {
        outputs.put(Objects.requireNonNull(key), new Submission<>(val, playerId));
    }

    public V valueOrDefault(String key, V fallback) {
        Submission<V> submission = outputs.get(key);
        return submission == null ? fallback : submission.value();
    }

    public Submission<V> submission(String key) {
        return outputs.get(key);
    }

    /**
     * The copy is immutable and does not keep the insertion order.
     */
    public Map<String, Submission<V>> snapshot() {
        return Map.copyOf(outputs);
    }

    public void retainKeys(Predicate<String> valid) {
        outputs.keySet().removeIf(key -> !valid.test(key));
    }

    public void clear() {
        outputs.clear();
    }

    public record Submission<V>(V value, UUID playerId) {
        public Submission {
            Objects.requireNonNull(value);
        }
    }
}
