/*
 * Describes a block exposing long-valued electrical storage along with its member block entities
 * and connector output limits. find checks the block entity itself, then its local resource
 * storage, and otherwise returns null; electricalChanged marks an implementing block entity
 * changed.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorage;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorages;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface ElectricalStorage {
    LongEnergyStorage electricalStorage();
    List<? extends BlockEntity> electricalMembers();
    ConnectorOutputLimits connectorOutputLimits();

    static ElectricalStorage find(BlockEntity target) {
        if (target instanceof ElectricalStorage storage) return storage;
        LocalResourceStorage local = LocalResourceStorages.find(target);
        return local instanceof ElectricalStorage found ? found : null;
    }

    default void electricalChanged() {
        if (this instanceof BlockEntity target) target.setChanged();
    }
}
