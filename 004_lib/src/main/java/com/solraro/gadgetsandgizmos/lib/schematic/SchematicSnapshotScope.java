/*
 * Makes a set of position-keyed snapshots visible to the current thread until close. data() then
 * returns a copy tagged with the block entity's type, but only for providers. Scopes nest: each
 * stores the previous map and restores it on close.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class SchematicSnapshotScope implements AutoCloseable {
    private static final ThreadLocal<Map<BlockPos, CompoundTag>> CURRENT = new ThreadLocal<>();

    private final Map<BlockPos, CompoundTag> prev;

    private SchematicSnapshotScope(Map<BlockPos, CompoundTag> snapshots) {
        prev = CURRENT.get();
        // The map is copied on entry, so later changes to the caller's map are not seen. Null keys
        // or values are rejected.
        CURRENT.set(Map.copyOf(snapshots));
    }

    public static SchematicSnapshotScope enter(Map<BlockPos, CompoundTag> snapshots) {
        return new SchematicSnapshotScope(snapshots);
    }

    public static @Nullable CompoundTag data(BlockEntity blockEntity) {
        Map<BlockPos, CompoundTag> snapshots = CURRENT.get();
        CompoundTag data = snapshots == null ? null : snapshots.get(blockEntity.getBlockPos());
        if (data == null || !(blockEntity instanceof SchematicSnapshotProvider)) return null;
        // The stored tag is copied, so adding the entity type never alters the shared snapshot.
        CompoundTag res = data.copy();
        BlockEntity.addEntityType(res, blockEntity.getType());
        return res;
    }

    @Override
    public void close() {
        if (prev == null) CURRENT.remove();
        else CURRENT.set(prev);
    }
}
