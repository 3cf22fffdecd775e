package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entities that declare a set of container block entities as their data sources.
 */
public interface ContainerDataSource {
    /**
     * Each implementation chooses the list's contents and order. The interface sets no rule for
     * nulls or duplicates.
     */
    List<BlockEntity> dataContainers();

    /**
     * Optional side associated with the data containers; {@code null} by default.
     */
    default Direction dataSide() { return null; }
}
