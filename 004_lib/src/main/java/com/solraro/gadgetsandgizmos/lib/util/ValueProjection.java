/*
 * Keeps a filtered mirror of a source map, updated from ValueChangeJournal changes. update
 * inspects only the journaled keys, applies the resulting ValueDelta to its own map and returns
 * that delta; a different source object or a full change set rebuilds the mirror from the current
 * map.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Maintains a filtered local copy of keyed values from journaled changes. */
public final class ValueProjection<K, V> {
    private final Predicate<K> included;
    private final Map<K, V> values = new LinkedHashMap<>();
    private final Map<K, V> view = Collections.unmodifiableMap(values);
    private Object source;
    /**
     * Long.MIN_VALUE marks a projection never updated.
     */
    private long revision = Long.MIN_VALUE;

    public ValueProjection(Predicate<K> included) {
        this.included = Objects.requireNonNull(included, "included");
    }

    public long revision() {
        return revision;
    }

    public Map<K, V> values() {
        return view;
    }

    public ValueDelta<K, V> update(
        Object source,
        ValueChangeJournal.Changes<K> changes,
        Map<K, V> current) {
        Objects.requireNonNull(source, "source");

        // Sources are compared by identity, not equals.
        boolean full = this.source != source || changes.full();
        Map<K, V> changed = new LinkedHashMap<>();
        Set<K> removed = new LinkedHashSet<>();
        if (full) {
            current.forEach((key, value) -> {
                if (included.test(key)) changed.put(key, value);
            });
        } else {
            for (K key : changes.keys()) {
                if (!included.test(key)) continue;
                V value = current.get(key);
                // A null value in current counts as removal, reported only for keys the mirror
                // held.
                if (value == null) {
                    if (values.containsKey(key)) removed.add(key);
                } else if (!Objects.equals(values.get(key), value)) {
                    changed.put(key, value);
                }
            }
        }

        ValueDelta<K, V> delta = new ValueDelta<>(full, changed, removed);
        delta.applyTo(values);
        this.source = source;
        revision = changes.revision();
        return delta;
    }
}
