/*
 * Builds a read-only Map<Long, V> by copying entries into a fastutil Long2ObjectOpenHashMap behind
 * an unmodifiable wrapper. Lookups, size and entry iteration are all delegated to that copy.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable fastutil-backed snapshot of a long-keyed map. Null keys and values are rejected, and
 * copying an existing snapshot returns it unchanged.
 */
public final class LongKeySnapshot<V> extends AbstractMap<Long, V> {
    private final Map<Long, V> values;

    private LongKeySnapshot(Map<Long, ? extends V> source) {
        Long2ObjectOpenHashMap<V> copy = new Long2ObjectOpenHashMap<>(source.size());
        // A null key or value throws NullPointerException during the copy, so no snapshot holds
        // either.
        source.forEach((key, value) -> copy.put(Objects.requireNonNull(key).longValue(), Objects.requireNonNull(value)));
        values = Collections.unmodifiableMap(copy);
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<Long, V> copyOf(Map<Long, ? extends V> source) {
        // A snapshot is returned as is because its contents cannot change; any other map is
        // copied, so later changes to it are not seen.
        return source instanceof LongKeySnapshot ? (Map<Long, V>) source : new LongKeySnapshot<>(source);
    }

    @Override public V get(Object key) { return values.get(key); }
    @Override public boolean containsKey(Object key) { return values.containsKey(key); }
    @Override public int size() { return values.size(); }

    @Override
    public Set<Map.Entry<Long, V>> entrySet() { return values.entrySet(); }
}
