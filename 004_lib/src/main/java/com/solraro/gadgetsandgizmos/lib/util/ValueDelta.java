/*
 * Describes turning one keyed map into another, either as a full replacement or as changed entries
 * plus removed keys; between computes it and applyTo replays it onto a mutable target.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Keyed state changes between two values without assigning order to unrelated map entries. */
public record ValueDelta<K, V>(boolean full, Map<K, V> values, Set<K> removed) {
    public ValueDelta {
        // Map.copyOf and Set.copyOf reject null keys and values and detach the delta from the
        // caller's collections.
        values = Map.copyOf(values);
        removed = Set.copyOf(removed);
        if (values.keySet().stream().anyMatch(removed::contains)) {
            throw new IllegalArgumentException("Changed and removed keys must not overlap");
        }
    }

    public static <K, V> ValueDelta<K, V> between(Map<K, V> previous, Map<K, V> current) {
        if (previous == null) return new ValueDelta<>(true, current, Set.of());

        Map<K, V> changed = new LinkedHashMap<>();
        current.forEach((key, value) -> {
            // A key absent from previous compares against null, so it counts as changed.
            if (!Objects.equals(previous.get(key), value)) changed.put(key, value);
        });

        Set<K> removed = new LinkedHashSet<>(previous.keySet());
        removed.removeAll(current.keySet());
        return new ValueDelta<>(false, changed, removed);
    }

    public boolean isEmpty() {
        // A full delta is never empty, since applying it clears the target even with no values.
        return !full && values.isEmpty() && removed.isEmpty();
    }

    public void applyTo(Map<K, V> target) {
        if (full) target.clear();
        removed.forEach(target::remove);
        target.putAll(values);
    }
}
