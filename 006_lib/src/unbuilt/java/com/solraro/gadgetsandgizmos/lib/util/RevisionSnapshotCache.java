package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * One-entry cache for a derived snapshot, keyed by the identity of its source object
 * and a revision number.
 */
public final class RevisionSnapshotCache<T> {
    private Object source;
    private long revision;
    private T val;
    private boolean present;

    public T get(Object source, long revision, Supplier<? extends T> loader) {
        // The source is matched by identity, not equals; the present flag lets a null snapshot be
        // cached too.
        if (present && this.source == source && this.revision == revision) return val;
        // If the loader throws, the previous entry is kept.
        T next = Objects.requireNonNull(loader, "loader").get();
        this.source = source;
        this.revision = revision;
        val = next;
        present = true;
        return next;
    }

    public void invalidate() {
        // Drops the references so the cache does not keep the old source or value reachable.
        source = null;
        val = null;
        present = false;
    }
}
