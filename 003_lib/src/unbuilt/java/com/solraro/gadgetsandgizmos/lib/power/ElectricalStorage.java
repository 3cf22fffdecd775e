package com.solraro.gadgetsandgizmos.lib.power;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Exposes an energy store, its member block entities and their connector output limits. */
public interface ElectricalStorage {
    LongEnergyStorage electricalStorage();
    /**
     * Block entities that belong to this storage.
     */
    List<? extends BlockEntity> electricalMembers();
    ConnectorOutputLimits connectorOutputLimits();
}
