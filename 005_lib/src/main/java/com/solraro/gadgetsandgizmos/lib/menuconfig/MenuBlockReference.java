/*
 * Carries enough about a block entity across the network for a client menu to find or rebuild it.
 * encode writes the owner's dimension id and block state, decode reads them back in the same
 * order, and resolveClient turns the pair into a block entity on the client. The dimension string
 * is capped at 256 characters on both sides, so the two limits must stay equal.
 */
package com.solraro.gadgetsandgizmos.lib.menuconfig;

import com.solraro.gadgetsandgizmos.lib.blockentity.SyncedBlockEntity;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public record MenuBlockReference(String dimension, BlockState state) {
    public static void encode(RegistryFriendlyByteBuf buffer, BlockEntity owner) {
        buffer.writeUtf(owner.getLevel().dimension().location().toString(), 256);
        buffer.writeNbt(NbtUtils.writeBlockState(owner.getBlockState()));
    }

    public static MenuBlockReference decode(RegistryFriendlyByteBuf buffer) {
        String dimension = buffer.readUtf(256);
        // The block registry lookup comes from the buffer itself, so decode needs a registry-aware
        // buffer.
        BlockState state = NbtUtils.readBlockState(buffer.registryAccess().lookupOrThrow(Registries.BLOCK), buffer.readNbt());
        return new MenuBlockReference(dimension, state);
    }

    public BlockEntity resolveClient(Level level, BlockPos pos, UUID body) {
        // Returns null with no level or on the server side, so only client code ever gets a
        // mirror.
        if (level == null || !level.isClientSide) return null;
        if (level.dimension().location().toString().equals(dimension)) {
            BlockEntity existing = WorldSpaces.find(level, body, pos, true);
            // Only the block is compared, not the full state, so a loaded entity whose properties
            // differ from the sent state is still reused.
            if (existing != null && existing.getBlockState().getBlock() == state.getBlock()) return existing;
        }
        // No matching block entity loaded: build a detached one from the sent state
        if (!(state.getBlock() instanceof EntityBlock block)) return null;
        BlockEntity mirror = block.newBlockEntity(pos, state);
        if (mirror != null) {
            mirror.setLevel(level);
            // Only SyncedBlockEntity mirrors are marked virtual; other types come back as a
            // detached instance with just the level set.
            if (mirror instanceof SyncedBlockEntity synced) synced.markVirtual();
        }
        return mirror;
    }
}
