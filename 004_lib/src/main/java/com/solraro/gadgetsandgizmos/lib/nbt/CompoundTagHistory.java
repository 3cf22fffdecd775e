/*
 * Keeps up to capacity versions: the newest in full and each older one as a reverse delta.
 * older.get(i) turns version i into version i+1, so get(index) copies the newest version and
 * applies the first index deltas in order. push adds at the newest end, append adds at the oldest
 * end, and remove rebuilds the deltas around the version it removes. The cost of a read grows with
 * its index.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Bounded CompoundTag history with a materialized newest state and recursive reverse deltas. */
public final class CompoundTagHistory {
    private final int capacity;
    private CompoundTag newest;
    /**
     * Holds size() - 1 deltas, nearest to the newest version first.
     */
    private final List<CompoundTag> older = new ArrayList<>();

    public CompoundTagHistory(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("History capacity must be positive");
        this.capacity = capacity;
    }

    public int size() {
        return newest == null ? 0 : older.size() + 1;
    }

    /** Adds the next chronological version and discards the oldest retained version when necessary. */
    public void push(CompoundTag next) {
        if (newest != null) {
            // The delta runs from the incoming version back to the old newest, so applying it to
            // the new copy recovers the previous state.
            older.addFirst(CompoundTagDelta.between(next, newest));
        }
        newest = next.copy();
        // Trimming always drops the delta to the oldest version.
        while (size() > capacity) {
            older.removeLast();
        }
    }

    /** Adds a version older than all retained ones; it is dropped again when the history is full. */
    public void append(CompoundTag next) {
        if (newest == null) {
            newest = next.copy();
        } else {
            // get(size() - 1) rebuilds the current oldest version, and the new delta leads from it
            // to next. When the history is already full, it is trimmed again at once.
            older.add(CompoundTagDelta.between(get(size() - 1), next));
        }
        while (size() > capacity) {
            older.removeLast();
        }
    }

    public CompoundTag get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(index);
        }
        var result = newest.copy();
        for (int prior = 0; prior < index; prior++) {
            CompoundTagDelta.apply(result, older.get(prior));
        }
        return result;
    }

    public void remove(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(index);
        }
        if (index == 0) {
            // get(1) is rebuilt while delta 0 still exists, and only then is that delta dropped.
            newest = size() == 1 ? null : get(1);
            if (!older.isEmpty()) older.removeFirst();
        } else if (index == size() - 1) {
            older.removeLast();
        } else {
            // Versions index - 1 and index + 1 are rebuilt before anything changes. Example with
            // v0..v3 and index 2: older[1] becomes v1 to v3, and the old older[2] is removed.
            var composite = CompoundTagDelta.between(get(index - 1), get(index + 1));
            older.set(index - 1, composite);
            older.remove(index);
        }
    }

    public void clear() {
        newest = null;
        older.clear();
    }
}
