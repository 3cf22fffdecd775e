/*
 * Finds block states and block entities only in chunks that are already loaded, either in the main
 * level or inside a Sable sub-level plot given by its UUID. Both public lookups go through the
 * private chunk resolver, which returns null instead of loading anything. The block entity lookup
 * then falls back to the sub-level's plot actors when the chunk holds no live entity at that
 * position.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelActorLookup;
import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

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

public final class LoadedBlockAccess {
    private LoadedBlockAccess() {
    }

    public static @Nullable BlockState blockState(@Nullable Level level, @Nullable UUID subLevelId, @Nullable BlockPos pos) {
        LevelChunk chunk = chunk(level, subLevelId, pos);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    public static @Nullable BlockEntity blockEntity(@Nullable Level level, @Nullable UUID subLevelId, @Nullable BlockPos pos) {
        LevelChunk chunk = chunk(level, subLevelId, pos);
        if (chunk == null) return null;
        // A live entity stored in the chunk always wins. Actor fallbacks are tried only for
        // sub-levels.
        BlockEntity directBlockEntity = chunk.getBlockEntities().get(pos);
        if (directBlockEntity != null && !directBlockEntity.isRemoved()) return directBlockEntity;

        if (subLevelId == null) return null;
        SubLevel subLevel = SableLevelApi.subLevel(level, subLevelId);
        if (subLevel == null || subLevel.isRemoved()) return null;

        LevelPlot plot = subLevel.getPlot();
        // Plots that offer the direct actor lookup use it exclusively. An actor whose own position
        // differs from pos is rejected.
        if (plot instanceof SubLevelActorLookup actorLookup) {
            BlockEntity actorEntity = actorLookup.gadgetsngizmos$actorBlockEntity(pos);
            return actorEntity == null || actorEntity.isRemoved() || !pos.equals(actorEntity.getBlockPos()) ? null : actorEntity;
        }

        // Without the direct lookup, the actors are scanned in order and the first live block
        // entity at pos is returned.
        for (Object actor : plot.getBlockEntityActors()) {
            if (actor instanceof BlockEntity candidate && !candidate.isRemoved() && pos.equals(candidate.getBlockPos())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns null both when nothing is found and when the entity is of another type. A cast
     * failure cannot happen, because isInstance(null) is false.
     */
    public static <T extends BlockEntity> @Nullable T blockEntity(Level level,
                                                                  @Nullable UUID subLevelId,
                                                                  BlockPos pos,
                                                                  Class<T> type) {
        BlockEntity blockEntity = blockEntity(level, subLevelId, pos);
        return type.isInstance(blockEntity) ? type.cast(blockEntity) : null;
    }

    private static @Nullable LevelChunk chunk(@Nullable Level level, @Nullable UUID subLevelId, @Nullable BlockPos pos) {
        if (level == null || pos == null) return null;
        if (subLevelId == null) {
            // Main-level lookups refuse positions outside build height and positions inside
            // sub-level plot areas, so plot blocks are reached only through their sub-level id.
            if (level.isOutsideBuildHeight(pos) || SubLevelBlockEntityCollector.isSubLevelPlotPosition(level, pos)) return null;
            // The shift turns block coordinates into chunk coordinates, e.g. x=-1 gives -1 and
            // x=17 gives 1. getChunkNow returns null for a chunk that is not loaded.
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        }

        SubLevel subLevel = SableLevelApi.subLevel(level, subLevelId);
        if (subLevel == null || subLevel.isRemoved()) return null;

        LevelPlot plot = subLevel.getPlot();
        // The global chunk position is first mapped to the plot's local chunk coordinates, and the
        // holder is looked up by those.
        PlotChunkHolder holder = plot.getChunkHolder(plot.toLocal(new ChunkPos(pos)));
        return holder == null ? null : holder.getChunk();
    }
}
