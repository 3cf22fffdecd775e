/*
 * Maps blocks to functions that compute a replacement outline shape for a given state. resolve
 * consults them only when the level is a client-side Level. It returns the caller's fallback on
 * the server, for other getters, for unregistered blocks, or when the function yields null.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Client-side registry of per-block outline shape overrides. */
public final class BlockOutlineShapes {
    /**
     * Concurrent so registration and lookup may happen from different threads.
     */
    private static final Map<Block, Function<BlockState, VoxelShape>> SOURCES = new ConcurrentHashMap<>();

    private BlockOutlineShapes() {
    }

    public static void register(Block block, Function<BlockState, VoxelShape> source) {
        // putIfAbsent keeps the first registration; a second one for the same block throws.
        if (SOURCES.putIfAbsent(Objects.requireNonNull(block), Objects.requireNonNull(source)) != null) {
            throw new IllegalArgumentException("Outline shape already registered: " + block);
        }
    }

    public static VoxelShape resolve(BlockState state, BlockGetter level, VoxelShape fallback) {
        if (level instanceof Level world && world.isClientSide) {
            Function<BlockState, VoxelShape> source = SOURCES.get(state.getBlock());
            VoxelShape override = source == null ? null : source.apply(state);
            return override == null ? fallback : override;
        }
        return fallback;
    }
}
