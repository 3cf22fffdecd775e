/*
 * Caches values in two levels, first by source object identity and then by scope equality, storing
 * with each value the dependencies it was loaded with. A lookup returns the stored value only
 * while the dependencies are equal, and otherwise reloads and replaces it. size counts entries
 * across all sources, and once it reaches maximumEntries a new entry clears the whole cache first.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Bounded cache keyed by source identity and scope; entries reload when their dependencies change. */
public final class IdentityScopedCache<S, K, D, V> {
    private record Entry<D, V>(D dependencies, V value) {}

    private final Map<S, Map<K, Entry<D, V>>> sources = new IdentityHashMap<>();
    private final int maximumEntries;
    private int size;

    public IdentityScopedCache(int maximumEntries) {
        this.maximumEntries = Math.max(1, maximumEntries);
    }

    public V get(S source, K scope, D dependencies, Supplier<? extends V> loader) {
        Map<K, Entry<D, V>> scopes = sources.get(source);
        Entry<D, V> previous = scopes == null ? null : scopes.get(scope);
        if (previous != null && Objects.equals(previous.dependencies(), dependencies)) return previous.value();
        V value = Objects.requireNonNull(loader).get();
        // Only a brand-new entry can trigger the reset, since replacing a stale one keeps the
        // count the same. The loader runs before the clear, so a throwing loader leaves the cache
        // as it was.
        if (previous == null && size >= maximumEntries) {
            clear();
            // clear dropped the old scope map, so a fresh one must be created and registered.
            scopes = null;
        }
        if (scopes == null) {
            scopes = new HashMap<>();
            sources.put(source, scopes);
        }
        // put returns null only for a new scope key, which is the only case where the count grows.
        if (scopes.put(scope, new Entry<>(dependencies, value)) == null) size++;
        return value;
    }

    public void invalidate(S source) {
        Map<K, Entry<D, V>> removed = sources.remove(source);
        if (removed != null) size -= removed.size();
    }

    public void clear() {
        sources.clear();
        size = 0;
    }
}
