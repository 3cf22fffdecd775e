/*
 * Contract for exposing named, typed data ports on block entities of one class. By default an
 * adapter is primary, accepts any non-null target, reads nothing and refuses writes, so read-only
 * adapters override only ports and read.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityDataAdapter<T extends BlockEntity> {

    Class<T> targetType();

    default boolean isSupplemental() {
        return false;
    }

    default boolean supports(T target) {
        return target != null;
    }

    List<BlockEntityDataPort> ports(T target);

    default GraphValue read(T target, String port) {
        return null;
    }

    default boolean write(T target, String port, GraphValue value) {
        return false;
    }
}
