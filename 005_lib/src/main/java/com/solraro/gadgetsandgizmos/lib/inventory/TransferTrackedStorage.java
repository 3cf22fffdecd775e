/*
 * Finds measured transfer rates for a block entity. The entity itself is tried first, then its
 * local resource storage, and null is returned when neither tracks transfers.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Exposes the measured transfer rates of a storage. */
public interface TransferTrackedStorage {
    TransferMeter.Rates transferRates();

    static TransferTrackedStorage find(BlockEntity owner) {
        if (owner instanceof TransferTrackedStorage tracked) return tracked;
        LocalResourceStorage local = LocalResourceStorages.find(owner);
        return local instanceof TransferTrackedStorage tracked ? tracked : null;
    }
}
