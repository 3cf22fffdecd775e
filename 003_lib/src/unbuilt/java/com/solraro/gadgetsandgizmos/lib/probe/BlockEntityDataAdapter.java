/*
 * Contract for exposing a block entity type's values as named probe ports that can be read and
 * optionally written. The defaults describe an adapter that supports any non-null target, has
 * schema revision 0, reads nothing and accepts no writes.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityDataAdapter<T extends BlockEntity> {
    Class<T> targetType();

    default boolean isSupplemental() { return false; }

    default boolean supports(T target) { return target != null; }

    List<BlockEntityDataPort> ports(T target);

    default long schemaRevision(T target) { return 0L; }

    default GraphValue read(T target, String port) { return null; }

    default boolean write(T target, String port, GraphValue value) { return false; }

    /**
     * Uses `|=` rather than `||`, so every entry is written even after one reports a change.
     * Entries are written in the map's iteration order, and the result is true when any single
     * write returned true.
     */
    default boolean writeAll(T target, Map<String, GraphValue> values) {
        boolean changed = false;
        for (Map.Entry<String, GraphValue> entry : values.entrySet()) {
            changed |= this.write(target, entry.getKey(), entry.getValue());
        }
        return changed;
    }
}
