/*
 * Keeps one loaded value tied to a source reference and a revision, and reloads when either
 * differs.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Objects;
import java.util.function.Supplier;

/** Retains one value until its source identity or revision changes. */
public final class RevisionSnapshotCache<T> {
    private Object source;
    private long revision;
    private T val;
    private boolean present;
    private boolean loading;
    private long generation;

    public T get(Object source, long revision, Supplier<? extends T> loader) {
        // A get made from inside the loader returns null instead of a value.
        if (loading) return null; // Cache invalidation is reentrant, but recursive loading is not.
        // The source is compared by reference, not by equals.
        if (present && this.source == source && this.revision == revision) return val;
        // If invalidate runs during the load, generation moves on; this caller still gets the
        // loaded value, but it is not stored, so the invalidation wins.
        long started = generation;
        loading = true;
        try {
            T next = Objects.requireNonNull(loader, "loader").get();
            if (generation == started) {
                this.source = source;
                this.revision = revision;
                val = next;
                present = true;
            }
            return next;
        } finally {
            loading = false;
        }
    }

    public void invalidate() {
        generation++;
        source = null;
        val = null;
        present = false;
    }
}
