/*
 * Keeps at most 64 module snapshots keyed by id. It stores a copy, so later edits to the caller's
 * tag do not reach the store.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Bounded copy store for controller module snapshots; the least recently used
 * entry is evicted once the limit is exceeded.
 */
public final class ControllerLinkerSnapshots {
    private static final int LIMIT = 64;
    /**
     * Access order is on, so both snapshot and remember refresh an entry. After a put that brings
     * the map to 65 entries, the least recently touched id is dropped.
     */
    private static final Map<String, CompoundTag> SNAPSHOTS = new LinkedHashMap<>(32, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CompoundTag> eldest) {
            return size() > LIMIT;
        }
    };

    private ControllerLinkerSnapshots() {}

    public static synchronized void remember(String id, CompoundTag snapshot) {
        SNAPSHOTS.put(id, snapshot.copy());
    }

    public static synchronized CompoundTag snapshot(String id) {
        return SNAPSHOTS.get(id);
    }

    public static synchronized void clear() {
        SNAPSHOTS.clear();
    }
}
