package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finds a block entity by position, in the world or in a Sable sub-level named by its id (the
 * scope). A scoped position is a position of the sub-level's plot.
 */
public final class BlockEntityLookupApi {
    private BlockEntityLookupApi() {
    }

    /** The block entity at the scoped position, or, when the scope has none there, the one at the position in the level. */
    public static @Nullable BlockEntity find(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        BlockEntity exact = findExact(level, scope, pos);
        return exact != null || scope == null || level == null || pos == null ? exact : level.getBlockEntity(pos);
    }

    /** The block entity at exactly the scoped position (the scope's level made ready first), or null. */
    public static @Nullable BlockEntity findExact(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        if (level == null || pos == null) return null;
        Level target = SubLevelBlockEntityCollector.resolveTargetLevel(level, scope);
        if (target == null || !SubLevelBlockEntityCollector.ensureTargetLoaded(level, scope, pos)) return null;
        return target.getBlockEntity(pos);
    }

    /** Like findExact, but only where the position is loaded already. */
    public static @Nullable BlockEntity findLoadedExact(@Nullable Level level, @Nullable UUID scope, @Nullable BlockPos pos) {
        if (level == null || pos == null || !SubLevelBlockEntityCollector.isTargetLoaded(level, scope, pos)) return null;
        Level target = SubLevelBlockEntityCollector.resolveTargetLevel(level, scope);
        return target == null ? null : target.getBlockEntity(pos);
    }

    /**
     * The block entity at a world position: the level's own, else the one of the first sub-level
     * whose body covers the position (read at the matching plot position).
     */
    public static @Nullable BlockEntity findIncludingSubLevels(@Nullable Level level, @Nullable BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockEntity own = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
        if (own != null) return own;
        Vec3 center = pos.getCenter();
        for (SubLevel body : SableTransformApi.intersecting(level, new AABB(pos))) {
            BlockPos local = BlockPos.containing(SableTransformApi.toLocalPosition(body, center));
            BlockEntity found = SubLevelBlockEntityCollector.getBlockEntity(body, local);
            if (found != null) return found;
        }
        return null;
    }
}
