/*
 * Describes a block that draws electrical power: its input storage, member block entities,
 * required voltage and wattage demand; find passes the lookup to EmbeddedBlockEntities.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntities;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

public interface ElectricalConsumer {
    IEnergyStorage electricalInput();
    List<? extends BlockEntity> electricalMembers();
    double requiredVoltage();
    double demandWatts();

    static ElectricalConsumer find(BlockEntity entity) {
        return EmbeddedBlockEntities.find(entity, ElectricalConsumer.class);
    }
}
