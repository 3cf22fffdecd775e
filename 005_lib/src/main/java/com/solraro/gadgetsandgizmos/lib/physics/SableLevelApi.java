package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Level-side lookups of Sable sub-levels. A sub-level's blocks live in a plot of the level that
 * holds it, so a block entity on a sub-level still answers getLevel with that level.
 */
public final class SableLevelApi {
    private SableLevelApi() {
    }

    /** The level as a server level, or null on the client or without a level. */
    public static ServerLevel serverLevel(Level level) {
        return level instanceof ServerLevel server ? server : null;
    }

    /** The id of the sub-level whose plot holds the block entity, or null when it stands in the world. */
    public static UUID containingId(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.getLevel() == null) return null;
        SubLevel body = Sable.HELPER.getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        return body == null ? null : body.getUniqueId();
    }

    /** The level's sub-level with this id, or null when there is none or it was removed. */
    public static SubLevel subLevel(Level level, UUID id) {
        if (level == null || id == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel body = container == null ? null : container.getSubLevel(id);
        return body == null || body.isRemoved() ? null : body;
    }

    /** The sub-level whose plot holds the block position, or null when it stands in the world. */
    public static SubLevel containing(Level level, BlockPos pos) {
        return level == null || pos == null ? null : Sable.HELPER.getContaining(level, pos);
    }

    /** The sub-level whose plot holds the point, or null. */
    public static SubLevel containing(Level level, Vec3 position) {
        return level == null || position == null ? null : Sable.HELPER.getContaining(level, new Vector3d(position.x, position.y, position.z));
    }

    /** The sub-level whose plot holds the block entity, or null. */
    public static SubLevel containing(BlockEntity blockEntity) {
        return blockEntity == null ? null : containing(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** The sub-level whose plot holds the entity's position, or null. */
    public static SubLevel containing(Entity entity) {
        return entity == null ? null : containing(entity.level(), entity.position());
    }

    /** The id of the sub-level whose plot holds the block position, or null. */
    public static UUID containingId(Level level, BlockPos pos) {
        SubLevel body = containing(level, pos);
        return body == null ? null : body.getUniqueId();
    }

    /** The id of the sub-level whose plot holds the point, or null. */
    public static UUID containingId(Level level, Vec3 position) {
        SubLevel body = containing(level, position);
        return body == null ? null : body.getUniqueId();
    }

    /** The sub-level the entity stands on or moves with, or null. */
    public static SubLevel tracking(Entity entity) {
        return entity == null ? null : Sable.HELPER.getTrackingSubLevel(entity);
    }

    /** The level's live sub-levels (none for a level without a container). */
    public static Collection<? extends SubLevel> subLevels(Level level) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        return container == null ? List.of() : container.getAllSubLevels();
    }
}
