package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entities that live inside another block entity (their host) rather than at a place of
 * their own in a level: such a block entity is located, loaded and judged through its host. The
 * hosts are the owners EmbeddedBlockEntities registers for its children.
 */
public final class HostedBlockEntities {
    private HostedBlockEntities() {
    }

    /** The host of a hosted block entity, or null when it stands in a level by itself. */
    public static BlockEntity host(BlockEntity blockEntity) {
        return blockEntity == null ? null : EmbeddedBlockEntities.owner(blockEntity);
    }

    /**
     * Hands a hosted block entity's change to its host: the child is written back into the host
     * and, with markHost, the host is marked changed too. Returns false when the block entity has
     * no host, so the caller handles the change itself.
     */
    public static boolean notifyHost(BlockEntity blockEntity, boolean markHost) {
        BlockEntity host = host(blockEntity);
        if (host == null) return false;
        EmbeddedBlockEntities.save(blockEntity);
        if (markHost) host.setChanged();
        return true;
    }
}
