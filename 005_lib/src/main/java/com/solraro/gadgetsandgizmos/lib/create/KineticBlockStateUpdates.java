/*
 * Registers a state-change handler for kinetic blocks. On the server, it detaches the block entity
 * from the kinetic network, sets the new state, then reattaches and syncs the entity. On the
 * client, it only calls setBlock.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.block.BlockStateUpdates;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.resources.ResourceLocation;

/** Changes the state of a kinetic block with its block entity detached from the kinetic network meanwhile. */
public final class KineticBlockStateUpdates {
    private KineticBlockStateUpdates() {}

    public static void register() {
        BlockStateUpdates.register(
                ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "create"),
                (level, pos, replacement, flags) -> {
                    KineticBlockEntity kinetic = level.getBlockEntity(pos) instanceof KineticBlockEntity entity ? entity : null;

                    // The block entity is looked up before setBlock, so it is the entity that
                    // existed under the old state.
                    if (kinetic != null && !level.isClientSide) {
                        kinetic.detachKinetics();
                    }

                    // The handler's result is exactly setBlock's result, whether or not any
                    // kinetic work was done.
                    boolean changed = level.setBlock(pos, replacement, flags);

                    // If the replacement removed the old block entity, it is not reattached or
                    // synced.
                    if (kinetic != null && !level.isClientSide && !kinetic.isRemoved()) {
                        kinetic.attachKinetics();
                        kinetic.setChanged();
                        kinetic.sendData();
                    }

                    return changed;
                });
    }
}
