/*
 * Holds a single key and value, returning the stored value while the key stays equal and calling
 * the loader otherwise.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Objects;
import java.util.function.Supplier;

/** One-entry cache that reloads its value whenever the key changes. */
public final class KeyedCache<K, V> {
    private K key;
    private V value;
    /**
     * A separate flag lets a null key or a null value be cached.
     */
    private boolean present;

    public V get(K key, Supplier<? extends V> loader) {
        if (present && Objects.equals(this.key, key)) return value;
        // If the loader throws, the previous key and value are kept.
        V next = Objects.requireNonNull(loader).get();
        this.key = key;
        value = next;
        present = true;
        return next;
    }

    public void invalidate() {
        key = null;
        value = null;
        present = false;
    }
}
