/*
 * Reads block states and block entities only from chunks that are already loaded, without loading
 * any. chunk resolves either a world chunk, when subLevelId is null, or the chunk of the
 * sub-level's plot. It returns null for null input, a missing or removed body, a position outside
 * build height, or a world position inside the plot area. blockEntity first reads the chunk's
 * block entity map. For sub-levels it falls back to the plot's actor block entities. Every method
 * reports absence with null instead of throwing.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelActorLookup;
import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Block and block-entity access limited to already loaded chunks, either in the world or in a Sable
 * sub-level plot.
 */
final class SableLoadedBlocks {
    private SableLoadedBlocks() {
    }

    @Nullable
    public static BlockState blockState(@Nullable final Level level, @Nullable final UUID subLevelId,
        @Nullable final BlockPos pos) {
        final LevelChunk chunk = chunk(level, subLevelId, pos);
        // A null chunk means the position is unloaded or cannot be reached, so the state is null
        // rather than air.
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    @Nullable
    public static BlockEntity blockEntity(@Nullable final Level level, @Nullable final UUID subLevelId,
        @Nullable final BlockPos pos) {
        final LevelChunk chunk = chunk(level, subLevelId, pos);
        if (chunk == null) {
            return null;
        }
        // An entry already marked removed is treated as absent.
        BlockEntity entity = chunk.getBlockEntities().get(pos);
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        // World positions have no fallback beyond the chunk map.
        if (subLevelId == null) {
            return null;
        }
        final SubLevel body = SableLevelApi.subLevel(level, subLevelId);
        if (body == null || body.isRemoved()) {
            return null;
        }
        final LevelPlot plot = body.getPlot();
        // The lookup's answer is accepted only if it is still live and sits exactly at pos.
        if (plot instanceof final SubLevelActorLookup lookup) {
            entity = lookup.gadgetsngizmos$actorBlockEntity(pos);
            return entity != null && !entity.isRemoved() && pos.equals(entity.getBlockPos()) ? entity : null;
        }
        // Without the lookup, scan the plot's block entity actors
        for (final Object actor : plot.getBlockEntityActors()) {
            // The first live actor at pos wins; other actors that are not block entities are
            // ignored.
            if (actor instanceof final BlockEntity candidate && !candidate.isRemoved()
                && pos.equals(candidate.getBlockPos())) {
                return candidate;
            }
        }
        return null;
    }

    @Nullable
    public static <T extends BlockEntity> T blockEntity(final Level level, @Nullable final UUID subLevelId,
        final BlockPos pos, final Class<T> type) {
        final BlockEntity entity = blockEntity(level, subLevelId, pos);
        // isInstance is false for null, so both a missing entity and a wrong type give null.
        return type.isInstance(entity) ? type.cast(entity) : null;
    }

    @Nullable
    private static LevelChunk chunk(@Nullable final Level level, @Nullable final UUID subLevelId,
        @Nullable final BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        if (subLevelId == null) {
            // World lookups refuse positions in the plot area, so plot blocks are reached only
            // through their subLevelId.
            if (level.isOutsideBuildHeight(pos) || SubLevelBlockEntityCollector.isSubLevelPlotPosition(level, pos)) {
                return null;
            }
            // The shift turns block coordinates into chunk coordinates, rounding toward negative
            // infinity: x 17 gives 1, and x -1 gives -1. getChunkNow returns only chunks that are
            // already loaded.
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        }
        final SubLevel body = SableLevelApi.subLevel(level, subLevelId);
        if (body == null || body.isRemoved()) {
            return null;
        }
        final LevelPlot plot = body.getPlot();
        // The chunk position is converted to the plot's local frame before the holder lookup; a
        // missing holder gives null.
        final PlotChunkHolder holder = plot.getChunkHolder(plot.toLocal(new ChunkPos(pos)));
        return holder == null ? null : holder.getChunk();
    }
}
