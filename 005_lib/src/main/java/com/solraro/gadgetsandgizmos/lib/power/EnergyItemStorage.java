/*
 * Describes a block exposing a charging inventory; find returns the block entity itself, else its
 * local resource storage when that implements this, else null.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorage;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorages;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface EnergyItemStorage {
    EnergyItemInventory chargingItems();

    static EnergyItemStorage find(BlockEntity target) {
        if (target instanceof EnergyItemStorage storage) return storage;
        LocalResourceStorage local = LocalResourceStorages.find(target);
        return local instanceof EnergyItemStorage found ? found : null;
    }
}
