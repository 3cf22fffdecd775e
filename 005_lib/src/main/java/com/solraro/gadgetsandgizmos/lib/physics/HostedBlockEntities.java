package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entities that live inside another block entity (their host) rather than at a place of
 * their own in a level: such a block entity is located, loaded and judged through its host.
 */
public final class HostedBlockEntities {
    private static final Map<BlockEntity, BlockEntity> HOSTS = new WeakHashMap<>();

    private HostedBlockEntities() {
    }

    /** The host of a hosted block entity, or null when it stands in a level by itself. */
    public static synchronized BlockEntity host(BlockEntity blockEntity) {
        return blockEntity == null ? null : HOSTS.get(blockEntity);
    }
}
