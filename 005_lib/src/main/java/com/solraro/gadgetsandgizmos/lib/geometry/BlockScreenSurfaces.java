/*
 * Maps blocks to functions giving the planar surface a block state displays on. Lookups happen
 * only for a client-side Level. Each block may be registered once, and a null result from the
 * function falls back to the caller's surface.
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

/** Client registry describing which blocks can host display surfaces. */
public final class BlockScreenSurfaces {
    /**
     * Concurrent so registration and lookup may happen from different threads.
     */
    private static final Map<Block, Function<BlockState, PlanarSurface>> SOURCES = new ConcurrentHashMap<>();

    private BlockScreenSurfaces() {
    }

    public static void register(Block block, Function<BlockState, PlanarSurface> source) {
        // putIfAbsent keeps the first registration, so a duplicate block throws instead of
        // replacing it.
        if (SOURCES.putIfAbsent(Objects.requireNonNull(block), Objects.requireNonNull(source)) != null) {
            throw new IllegalArgumentException("Screen surface already registered: " + block);
        }
    }

    /** Resolves the registered surface on the client, otherwise returns the fallback. */
    public static PlanarSurface resolve(BlockState state, BlockGetter level, PlanarSurface fallback) {
        if (level instanceof Level world && world.isClientSide) {
            Function<BlockState, PlanarSurface> source = SOURCES.get(state.getBlock());
            PlanarSurface surface = source == null ? null : source.apply(state);
            return surface == null ? fallback : surface;
        }
        return fallback;
    }
}
