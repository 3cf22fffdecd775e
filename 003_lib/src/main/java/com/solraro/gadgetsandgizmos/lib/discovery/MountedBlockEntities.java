/*
 * Gathers the live block entities for one level from two sources and returns them as one list with
 * at most one entry per position. The sources are sub-level containers looked up by id and single
 * positions. Sub-levels are scanned first, so an entity found there wins over one looked up later
 * at the same position. The list keeps first-seen order.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Resolves tracked sub-levels and block positions to live block entities, first position wins. */
public final class MountedBlockEntities {
    private MountedBlockEntities() {}

    public static List<BlockEntity> collect(
            Level level,
            Collection<UUID> subLevels,
            Collection<BlockPos> graphPositions
    ) {
        if (level == null) return List.of();
        LinkedHashMap<BlockPos, BlockEntity> entries = new LinkedHashMap<>();
        // Copying the ids into a LinkedHashSet drops duplicate ids and keeps their first-seen
        // order, so each sub-level is scanned only once.
        for (UUID id : new LinkedHashSet<>(subLevels)) {
            if (id == null) continue;
            Object container = SubLevelBlockEntityCollector.getSubLevel(level, id);
            for (BlockEntity blockEntity : SubLevelBlockEntityCollector.getBlockEntities(container)) {
                // Removed entities are skipped, and putIfAbsent keeps whichever entity reached a
                // position first.
                if (!blockEntity.isRemoved()) entries.putIfAbsent(blockEntity.getBlockPos(), blockEntity);
            }
        }
        for (BlockPos pos : graphPositions) {
            // Positions in chunks that are not loaded are skipped, so only loaded chunks are
            // queried.
            if (pos == null || !level.isLoaded(pos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null && !blockEntity.isRemoved()) entries.putIfAbsent(pos, blockEntity);
        }
        return new ArrayList<>(entries.values());
    }
}
