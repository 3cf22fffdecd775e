/*
 * Reads a block state from saved NBT and substitutes a mapped block id when the saved one is not
 * in the given registry. The id comes from the "Name" string. If that id is unregistered, the
 * fallback map supplies a replacement that must itself be registered. The tag is copied before
 * "Name" is rewritten, so the caller's data is left unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.Map;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockStateSnapshots {
    private BlockStateSnapshots() {}

    @Nullable
    public static BlockState read(HolderGetter<Block> registry, CompoundTag data,
            Map<ResourceLocation, ResourceLocation> fallbacks) {
        ResourceLocation id = ResourceLocation.tryParse(data.getString("Name"));
        // An unparsable name yields null.
        if (id == null) return null;

        CompoundTag resolved = data;
        if (registry.get(ResourceKey.create(Registries.BLOCK, id)).isEmpty()) {
            ResourceLocation replacement = fallbacks == null ? null : fallbacks.get(id);
            // Fallbacks are followed only one step: a missing mapping, or a mapping to another
            // unregistered block, gives null.
            if (replacement == null || registry.get(ResourceKey.create(Registries.BLOCK, replacement)).isEmpty())
                return null;
            resolved = data.copy();
            resolved.putString("Name", replacement.toString());
        }
        return NbtUtils.readBlockState(registry, resolved);
    }
}
