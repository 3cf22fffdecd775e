/*
 * Lets a block entity expose a shared BlockVolume that find looks up by position.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedBlockAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** A block entity whose collision and hit testing represent a shared body of one or more block cells. */
public interface BlockVolumeProvider {
    @Nullable
    BlockVolume getBlockVolume();

    @Nullable
    static BlockVolume find(BlockGetter level, BlockPos pos) {
        // A Level is read through LoadedBlockAccess with the position's containing sub-level id,
        // and other getters are read directly. A missing, removed or non-provider block entity
        // gives null.
        BlockEntity be = level instanceof Level world ? LoadedBlockAccess.blockEntity(world, SableLevelApi.containingId(world, pos), pos) : level.getBlockEntity(pos);
        return be instanceof BlockVolumeProvider provider && !be.isRemoved() ? provider.getBlockVolume() : null;
    }
}
