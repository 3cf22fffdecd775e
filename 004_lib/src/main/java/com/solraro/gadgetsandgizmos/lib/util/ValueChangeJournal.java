/*
 * Keeps the last capacity changed keys in a ring indexed by a running revision, so a reader at an
 * older revision can ask which keys changed since. A reader too far behind, or from before a
 * reset, gets a full flag and must rebuild.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Records recently changed keys in a bounded ring; their relative order is not part of the result. */
public final class ValueChangeJournal<K> {
    private final int capacity;
    private Object[] keys;
    private long resetRevision;
    private long revision;

    public ValueChangeJournal(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Change capacity must be positive");
        }
        this.capacity = capacity;
    }

    public void record(K key) {
        Objects.requireNonNull(key, "key");
        if (keys == null) keys = new Object[capacity];
        // Revision n goes to slot n % capacity, overwriting the key from revision n - capacity.
        keys[(int) (++revision % capacity)] = key;
    }

    public void reset() {
        if (keys != null) Arrays.fill(keys, null);
        // A reset takes a revision but writes no key, so any earlier reader is told to rebuild.
        resetRevision = ++revision;
    }

    public long revision() {
        return revision;
    }

    public Changes<K> changesSince(long previous) {
        // With capacity 4 and revision 10, previous 7 reads slots 0, 1 and 2; previous 5 is below
        // 6 and gets a full result.
        boolean full = previous < resetRevision
            || previous > revision
            || previous < revision - capacity;
        if (full) return new Changes<>(revision, true, Set.of());

        Set<K> changed = new LinkedHashSet<>();
        for (long change = previous + 1; change <= revision; change++) {
            @SuppressWarnings("unchecked")
            K key = (K) keys[(int) (change % capacity)];
            changed.add(key);
        }
        return new Changes<>(revision, false, changed);
    }

    public record Changes<K>(long revision, boolean full, Set<K> keys) {
        public Changes {
            keys = Set.copyOf(keys);
        }
    }
}
