package com.solraro.gadgetsandgizmos.lib.worker;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity that runs workers over the storage linked to it; ContainerStorageNetworks tracks
 * such sources by the storage each one lists.
 */
public interface WorkerOrchestrator {
    /** The storage block entities this orchestrator is linked to. */
    List<BlockEntity> linkedStorage();
}
