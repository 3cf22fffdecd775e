/*
 * Turns a set of raw input values into an immutable map of converted results. Only keys whose raw
 * value differs from the stored copy of the last one read are converted. When no key changes and
 * none disappear, refresh() returns the same map instance as before.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class GraphInputSnapshot<K, V, R> {
    private Map<K, V> previous = new HashMap<>();

    private final Function<V, V> snapshotValue;

    private Map<K, R> snapshot = Map.of();

    public GraphInputSnapshot() {
        this(Function.identity());
    }

    public GraphInputSnapshot(Function<V, V> snapshotValue) {
        this.snapshotValue = Objects.requireNonNull(snapshotValue);
    }

    public Map<K, R> refresh(Collection<K> keys, Function<K, V> read, BiFunction<K, V, R> convert) {
        Map<K, R> changed = null;
        Map<K, V> nextValues = null;

        for (K key : keys) {
            V value = read.apply(key);

            // A key seen before with an equal value keeps its old converted result.
            if (previous.containsKey(key) && Objects.equals(previous.get(key), value)) continue;

            if (changed == null) {
                changed = new LinkedHashMap<>(snapshot);
                nextValues = new HashMap<>(previous);
            }

            changed.put(key, convert.apply(key, value));
            nextValues.put(key, snapshotValue.apply(value));
        }

        // Drops keys that are no longer requested. For example, with a, b and c stored and only a
        // and b asked for, the sizes 3 and 2 differ and c is removed.
        if ((nextValues == null ? previous : nextValues).size() != keys.size()) {
            if (changed == null) {
                changed = new LinkedHashMap<>(snapshot);
                nextValues = new HashMap<>(previous);
            }

            nextValues.keySet().retainAll(keys);
            changed.keySet().retainAll(keys);
        }

        if (changed != null) {
            // Map.copyOf rejects null keys and values, so convert must not return null.
            Map<K, R> next = Map.copyOf(changed);

            previous = nextValues;
            snapshot = next;
        }

        return snapshot;
    }

    public void clear() {
        previous.clear();
        snapshot = Map.of();
    }

}
