/*
 * Maps a position to the position that identifies its storage container, so every block of one
 * container gives the same key. Registered providers are asked in registration order and the first
 * non-null answer wins; only when none answers, or no block entity is found, does the double-chest
 * rule apply. A null level or unloaded position returns the input unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Resolves the canonical position of a storage container, first through registered providers that
 * recognize a live BlockEntity, then by merging double chests onto their lower position.
 */
public final class ContainerStorageIdentity {
    /**
     * Insertion order is kept, and that order sets provider priority in position.
     */
    private static final Map<ResourceLocation, Function<BlockEntity, BlockPos>> PROVIDERS =
            new LinkedHashMap<>();

    private ContainerStorageIdentity() {}

    /** Registers a provider; each id may be registered only once. */
    public static void register(ResourceLocation id, Function<BlockEntity, BlockPos> provider) {
        // putIfAbsent leaves the first provider in place when the id is a duplicate, and the
        // exception reports the clash.
        if (PROVIDERS.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(provider)) != null) {
            throw new IllegalArgumentException("Storage identity provider is already registered: " + id);
        }
    }

    public static BlockPos position(Level level, BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) return pos;
        BlockEntity entry = LoadedBlockEntities.get(level, pos);
        if (entry != null) {
            for (Function<BlockEntity, BlockPos> provider : PROVIDERS.values()) {
                BlockPos identity = provider.apply(entry);
                if (identity != null) return identity.immutable();
            }
        }
        BlockState state = level.getBlockState(pos);
        // A double-chest half merges with its neighbour only if that neighbour is loaded and the
        // same block, returning the smaller position by BlockPos.compareTo so both halves agree.
        // Example: halves at x 0 and x 1 with equal y and z both resolve to x 0. Otherwise the
        // half resolves to itself.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos neighbor = pos.relative(ChestBlock.getConnectedDirection(state));
            if (level.isLoaded(neighbor) && level.getBlockState(neighbor).getBlock() == state.getBlock()) {
                return pos.compareTo(neighbor) < 0 ? pos : neighbor;
            }
        }
        return pos;
    }
}
