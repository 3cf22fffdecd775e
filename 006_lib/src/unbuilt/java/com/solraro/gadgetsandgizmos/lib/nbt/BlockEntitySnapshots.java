/*
 * Recreates a block entity from saved NBT at a given position and state. It returns null when the
 * state carries no block entity, when "id" resolves to no type, or when that type rejects the
 * state. The data is copied before loading. The new entity is bound to the level and marked not
 * removed before it is returned.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockEntitySnapshots {
    private BlockEntitySnapshots() {}

    @Nullable
    public static BlockEntity create(Level level, BlockPos pos, BlockState state, CompoundTag data) {
        if (state.isAir() || !state.hasBlockEntity()) return null;
        ResourceLocation id = ResourceLocation.tryParse(data.getString("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null || !type.isValid(state)) return null;
        BlockEntity res = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, state, data.copy(),
                level.registryAccess());
        if (res == null) return null;
        res.setLevel(level);
        res.clearRemoved();
        return res;
    }
}
