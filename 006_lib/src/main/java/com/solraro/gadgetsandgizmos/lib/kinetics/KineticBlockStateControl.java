/*
 * Applies a new state of the same block to a kinetic block entity on the server. It detaches the
 * entity's kinetic links around the state swap, then reattaches them and syncs the entity.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class KineticBlockStateControl {
    private KineticBlockStateControl() {
    }

    public static boolean apply(KineticBlockEntity blockEntity, BlockState state) {
        if (blockEntity == null || state == null || blockEntity.isRemoved()) {
            return false;
        }
        Level level = blockEntity.getLevel();
        // Only a different state of the same block is applied, and only on the server side; every
        // other case returns false with nothing changed.
        if (level == null || level.isClientSide || state.getBlock() != blockEntity.getBlockState().getBlock()
                || state.equals(blockEntity.getBlockState())) {
            return false;
        }

        // Links are detached before the state changes and reattached afterwards, even if setBlock
        // reports no change, unless the entity was removed by the replacement.
        blockEntity.detachKinetics();
        boolean changed = level.setBlock(blockEntity.getBlockPos(), state, Block.UPDATE_CLIENTS);
        if (!blockEntity.isRemoved()) {
            blockEntity.attachKinetics();
            if (changed) {
                blockEntity.setChanged();
                blockEntity.sendData();
            }
        }
        return changed;
    }
}
