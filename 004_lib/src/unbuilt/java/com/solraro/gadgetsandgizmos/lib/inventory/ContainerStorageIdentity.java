/*
 * Maps a position to one canonical position per multi-block storage, so every part of a Create
 * multi-block container, or both halves of a double chest, shares one identity; unloaded positions
 * and single blocks map to themselves.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

/** Stable storage identity for multi-block containers, such as large chests. */
public final class ContainerStorageIdentity {
    private ContainerStorageIdentity() {
    }

    /**
     * Returns the controller position of a multi-block first. For a double chest whose partner is
     * loaded and of the same block, it returns the smaller of the two positions, so either half
     * gives the same result.
     */
    public static BlockPos position(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos))
            return pos;
        BlockEntity blockEntity = LoadedBlockEntities.get(level, pos);
        if (blockEntity instanceof IMultiBlockEntityContainer multiBlock &&
                multiBlock.getController() != null)
            return multiBlock.getController().immutable();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) ||
                state.getValue((Property<ChestType>) ChestBlock.TYPE) == ChestType.SINGLE)
            return pos;
        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
        if (!level.isLoaded(other) || level.getBlockState(other).getBlock() != state.getBlock())
            return pos;
        return pos.compareTo(other) < 0 ? pos : other;
    }
}
