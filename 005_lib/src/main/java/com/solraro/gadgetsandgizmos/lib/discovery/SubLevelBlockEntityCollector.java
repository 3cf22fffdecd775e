package com.solraro.gadgetsandgizmos.lib.discovery;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the blocks and block entities a Sable sub-level holds in its plot. Sub-levels are passed
 * and returned as Object, so callers that may run without Sable never name its classes: anything
 * that is not a live sub-level counts as an empty one.
 */
public final class SubLevelBlockEntityCollector {
    private SubLevelBlockEntityCollector() {
    }

    /** A non-air block of a plot. */
    public record LoadedBlock(BlockPos position, BlockState state) {
    }

    /** The level's live sub-level with this id, as an Object, or null. */
    public static @Nullable Object getSubLevel(@Nullable Level level, @Nullable UUID id) {
        return SableLevelApi.subLevel(level, id);
    }

    /**
     * The sub-level with this id, loaded. Sub-levels of this level stay in memory while they
     * exist, so this is the live one or null.
     */
    public static @Nullable Object ensureSubLevelLoaded(@Nullable Level level, @Nullable UUID id) {
        return getSubLevel(level, id);
    }

    /** The level a scoped position is read in: the level itself without a scope, the sub-level's level with one, else null. */
    public static @Nullable Level resolveTargetLevel(@Nullable Level level, @Nullable UUID scope) {
        if (scope == null) return level;
        SubLevel body = SableLevelApi.subLevel(level, scope);
        return body == null ? null : body.getLevel();
    }

    /** Whether the scoped position can be read now; sub-level plots are never unloaded apart from their body. */
    public static boolean ensureTargetLoaded(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        return isTargetLoaded(level, scope, pos);
    }

    public static boolean isTargetLoaded(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        Level target = resolveTargetLevel(level, scope);
        if (target == null || pos == null) return false;
        return scope == null ? target.isLoaded(pos) : isLoadedPlotChunk(target, pos);
    }

    /** Whether the position lies in the plot of a live sub-level. */
    public static boolean isSubLevelPlotPosition(@Nullable Level level, @Nullable BlockPos pos) {
        return SableLevelApi.containing(level, pos) != null;
    }

    /** Whether the position lies in a sub-level's plot whose chunk is loaded. */
    public static boolean isLoadedPlotChunk(@Nullable Level level, @Nullable BlockPos pos) {
        return level != null && pos != null && isSubLevelPlotPosition(level, pos) && level.isLoaded(pos);
    }

    /** Every block entity in the sub-level's plot. */
    public static List<BlockEntity> getBlockEntities(@Nullable Object subLevel) {
        return getBlockEntities(subLevel, blockEntity -> true);
    }

    /** The block entities of the type in the sub-level's plot. */
    public static <T> List<T> getBlockEntities(@Nullable Object subLevel, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (BlockEntity blockEntity : getBlockEntities(subLevel, type::isInstance)) out.add(type.cast(blockEntity));
        return out;
    }

    /** The block entities in the sub-level's plot that the filter accepts. */
    public static List<BlockEntity> getBlockEntities(@Nullable Object subLevel, Predicate<? super BlockEntity> filter) {
        List<BlockEntity> out = new ArrayList<>();
        SubLevel body = live(subLevel);
        if (body == null) return out;
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) continue;
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                if (!blockEntity.isRemoved() && inPlot(body, blockEntity.getBlockPos()) && filter.test(blockEntity)) out.add(blockEntity);
            }
        }
        return out;
    }

    /** The block entity at a plot position of the sub-level, or null. */
    public static @Nullable BlockEntity getBlockEntity(@Nullable Object subLevel, @Nullable BlockPos pos) {
        SubLevel body = live(subLevel);
        if (body == null || pos == null || !inPlot(body, pos)) return null;
        return body.getLevel().getBlockEntity(pos);
    }

    /** The block entity at a plot position, made from the block's state when it has none yet. */
    public static @Nullable BlockEntity getOrCreateBlockEntity(@Nullable Object subLevel, @Nullable BlockPos pos) {
        BlockEntity existing = getBlockEntity(subLevel, pos);
        if (existing != null) return existing;
        SubLevel body = live(subLevel);
        if (body == null || pos == null || !inPlot(body, pos)) return null;
        Level level = body.getLevel();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block)) return null;
        BlockEntity made = block.newBlockEntity(pos, state);
        if (made != null) level.setBlockEntity(made);
        return made;
    }

    /** The non-air blocks of the sub-level's plot, at most limit of them. */
    public static List<LoadedBlock> getLoadedBlocks(@Nullable Object subLevel, int limit) {
        List<LoadedBlock> out = new ArrayList<>();
        SubLevel body = live(subLevel);
        if (body == null) return out;
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) continue;
            chunk.findBlocks(state -> !state.isAir(), (pos, state) -> {
                if (out.size() < limit && inPlot(body, pos)) out.add(new LoadedBlock(pos.immutable(), state));
            });
        }
        return out;
    }

    private static @Nullable SubLevel live(@Nullable Object subLevel) {
        return subLevel instanceof SubLevel body && !body.isRemoved() && body.getLevel() != null ? body : null;
    }

    private static boolean inPlot(SubLevel body, BlockPos pos) {
        return body.getPlot().contains(pos.getX() + 0.5D, pos.getZ() + 0.5D);
    }
}
