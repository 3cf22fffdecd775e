/*
 * Rebuilds block entities from saved NBT for a level and position. The type named in the snapshot
 * must match the state; on the client the snapshot is then applied as an update tag. A per-thread
 * set marks entities while that happens, so entity code can ask isInitializing.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Creates block entities from saved snapshots. */
public final class BlockEntitySnapshots {
    /**
     * An identity set per thread, so entities that override equals are still told apart.
     */
    private static final ThreadLocal<Set<BlockEntity>> INITIALIZING = new ThreadLocal<>();

    private BlockEntitySnapshots() {}

    public static boolean isInitializing(BlockEntity blockEntity) {
        var entities = INITIALIZING.get();
        return entities != null && entities.contains(blockEntity);
    }

    /**
     * Applies the data as a client update tag while the entity is marked as initializing on
     * this thread; nested calls for the same entity are ignored.
     */
    public static void initializeClientSnapshot(BlockEntity blockEntity, CompoundTag data, HolderLookup.Provider registries) {
        var entities = INITIALIZING.get();
        if (entities == null) {
            entities = Collections.newSetFromMap(new IdentityHashMap<BlockEntity, Boolean>());
            INITIALIZING.set(entities);
        }
        // Already initializing on this thread: a nested call returns without applying the tag
        // again.
        if (!entities.add(blockEntity)) return;
        try {
            // The copy keeps the handler from changing the caller's snapshot.
            blockEntity.handleUpdateTag(data.copy(), registries);
        } finally {
            entities.remove(blockEntity);
            // Once the outermost call ends the thread-local is dropped, so no empty set stays on
            // the thread.
            if (entities.isEmpty()) INITIALIZING.remove();
        }
    }

    /**
     * Loads a block entity from a snapshot when the state accepts its type; on the client the
     * snapshot is also applied as an update tag.
     */
    public static @Nullable BlockEntity create(Level level, BlockPos pos, BlockState state, CompoundTag snapshot) {
        if (state.isAir() || !state.hasBlockEntity()) return null;
        var typeId = ResourceLocation.tryParse(snapshot.getString("id"));
        BlockEntityType<?> type = typeId == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(typeId);
        // A missing or unknown "id", or a type the state does not accept, yields null instead of
        // loading.
        if (type == null || !type.isValid(state)) return null;
        var blockEntity = BlockEntity.loadStatic(pos, state, snapshot.copy(), level.registryAccess());
        if (blockEntity == null) return null;
        // The level is set and the removed flag cleared before the client update runs.
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        if (level.isClientSide) initializeClientSnapshot(blockEntity, snapshot, level.registryAccess());
        return blockEntity;
    }
}
