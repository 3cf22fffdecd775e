/*
 * Supplies a list of block entities; the implementer decides which of them count as connected.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface ConnectedBlockEntityProvider {

    List<? extends BlockEntity> connectedBlockEntities();
}
