/*
 * Records in a node's compound tag which port keys were set directly by a user edit: mark stores a
 * true flag under TAG, contains reads it, and clear drops the whole record.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.nbt.CompoundTag;

/** Marks port inputs directly authored by a user edit. */
public final class GraphPortValueEdits {
    public static final String TAG = "AuthoredPortEdits";

    private GraphPortValueEdits() {
    }

    public static void mark(CompoundTag data, String key) {
        // getCompound yields a new, detached tag when none is stored, so the put below is what
        // saves a first mark.
        var edits = data.getCompound(TAG);
        edits.putBoolean(key, true);
        data.put(TAG, edits);
    }

    public static boolean contains(CompoundTag data, String key) {
        return data.getCompound(TAG).getBoolean(key);
    }

    public static void clear(CompoundTag data) {
        data.remove(TAG);
    }
}
