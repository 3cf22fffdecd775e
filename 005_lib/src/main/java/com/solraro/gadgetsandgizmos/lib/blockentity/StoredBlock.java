/*
 * Moves a world block into a single NBT tag and back again. take records the position, state,
 * block-entity data and an optional item, then clears the block and leaves only its fluid. restore
 * reads these back, places the state if the spot allows it and reloads the data, or drops the item
 * when placement fails. Both methods do nothing on the client.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/** Captures or restores a world block together with its block-entity data. */
public final class StoredBlock {
    private StoredBlock() {
    }

    /** Removes a block and returns its position, state, data and the given item as NBT. */
    @Nullable
    public static CompoundTag take(Level world, BlockPos pos, ItemStack disk) {
        if (world == null || pos == null || world.isClientSide) return null;
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return null;

        CompoundTag stored = new CompoundTag();
        // The position is stored as a packed long, so restore returns the block to the same spot.
        stored.putLong("Pos", pos.asLong());
        stored.put("State", NbtUtils.writeBlockState(state));

        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity != null) {
            // The data is saved without id or position metadata, because restore loads it into
            // whatever entity the placed state creates.
            stored.put("Data", blockEntity.saveWithoutMetadata(world.registryAccess()));
        }
        if (disk != null && !disk.isEmpty()) {
            stored.put("Item", disk.save(world.registryAccess()));
        }
        world.removeBlockEntity(pos);
        // Putting the fluid's legacy block in its place keeps the water of a waterlogged block.
        // Flag 3 updates neighbours and clients.
        world.setBlock(
            pos, world.getFluidState(pos).createLegacyBlock(), 3);
        return stored;
    }

    /** Restores a previously captured block or drops its stored item if placement fails. */
    public static boolean restore(Level world, @Nullable CompoundTag stored) {
        if (world == null || world.isClientSide || stored == null || !stored.contains("Pos"))
            return false;
        BlockPos pos = BlockPos.of(stored.getLong("Pos"));
        BlockState state = NbtUtils.readBlockState(world.holderLookup(Registries.BLOCK),
            stored.getCompound("State"));
        // Waterlogging is recomputed from the fluid now at pos, not taken from the stored value.
        // For example, a stored waterlogged stair placed into dry air comes back dry.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED,
                world.getFluidState(pos).getType() == Fluids.WATER);
        }
        // Placement needs a non-air state, a replaceable block at pos, a state that can survive
        // there, and a successful setBlock.
        if (!state.isAir() && world.getBlockState(pos).canBeReplaced() &&
            state.canSurvive(world, pos) &&
            world.setBlock(pos, state, 3)) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            // Data loads only into an entity that the new state creates; without one, the stored
            // data is discarded. The result is then pushed to clients, through sendData for
            // SmartBlockEntity and through a block update otherwise.
            if (blockEntity != null && stored.contains("Data")) {
                blockEntity.loadWithComponents(stored.getCompound("Data"), world.registryAccess());
                blockEntity.setChanged();
                if (blockEntity instanceof SmartBlockEntity smart) smart.sendData();
                else world.sendBlockUpdated(pos, state, state, 3);
            }
            return true;
        }
        // On failure the stored item, if any, drops at pos. A missing "Item" parses to an empty
        // stack, so nothing drops.
        ItemStack disk = ItemStack.parseOptional(world.registryAccess(), stored.getCompound("Item"));
        if (!disk.isEmpty()) Block.popResource(world, pos, disk);
        return false;
    }
}
