/*
 * Looks up a block entity only when its chunk is already loaded, so callers never force chunk
 * loading as a side effect.
 */
package com.solraro.gadgetsandgizmos.lib.access;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public final class LoadedBlockEntities {
    private LoadedBlockEntities() {
    }

    // Get only while the chunk is loaded, without loading it, and skip removed block entities.
    @Nullable
    public static BlockEntity get(Level level, BlockPos pos) {
        if (level == null || pos == null || level.isOutsideBuildHeight(pos)) return null;
        // Shifting right by 4 converts block to chunk coordinates and rounds toward negative
        // infinity, e.g. x = 17 gives chunk 1 and x = -1 gives chunk -1.
        LevelChunk loaded = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (loaded == null) return null;
        BlockEntity entity = loaded.getBlockEntities().get(pos);
        return entity != null && !entity.isRemoved() ? entity : null;
    }
}
