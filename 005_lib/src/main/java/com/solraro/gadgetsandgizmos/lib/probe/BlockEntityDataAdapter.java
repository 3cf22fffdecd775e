/*
 * Lets one kind of block entity expose named data ports: an implementation reports its target
 * class and port descriptors, and callers read or write values by port name. The defaults leave an
 * adapter read-only, unversioned and primary until it overrides them, and lookups and bulk writes
 * are built on ports and write.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Exposes one external block entity's readable and writable data ports. */
public interface BlockEntityDataAdapter<T extends BlockEntity> {
    /** Returns the target classification used to select this adapter. */
    Class<T> targetType();

    /** Declares whether this adapter augments another adapter for the same target type. */
    default boolean isSupplemental() { return false; }

    /** Returns whether this adapter can expose data for a particular target instance. */
    default boolean supports(T target) { return target != null; }

    /** Fixed descriptors exposed by this adapter. */
    List<BlockEntityDataPort> ports(T target);

    /** Finds the descriptor for {@code name}. */
    default BlockEntityDataPort port(T target, String name) {
        // Searches a fresh ports list by id; the first match wins if ids repeat, and an unknown
        // name gives null.
        return ports(target).stream().filter(port -> port.id().equals(name)).findFirst().orElse(null);
    }

    /** Returns a revision token changed by the target. */
    default long schemaRevision(T target) { return 0; }


    /** Reads a declared data port value. */
    default GraphValue read(T target, String name) { return null; }

    /** Writes a supported data port. */
    default boolean write(T target, String name, GraphValue value) { return false; }

    /** Writes multiple values, one port at a time. */
    default boolean writeAll(T target, Map<String, GraphValue> values) {
        boolean changed = false;
        // The non-short-circuit |= makes every entry get written even after one succeeds; the
        // result is true if any write reported a change, and false for an empty map.
        for (var entry : values.entrySet()) changed |= write(target, entry.getKey(), entry.getValue());
        return changed;
    }
}
