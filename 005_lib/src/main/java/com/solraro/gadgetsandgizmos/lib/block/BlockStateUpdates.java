/*
 * Routes block state writes through one replaceable setter. Callers use set rather than calling
 * the level directly, so a single registered provider can take over every write made through this
 * class.
 */
package com.solraro.gadgetsandgizmos.lib.block;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registry for the single provider of block state updates. The default path is
 * vanilla Level.setBlock.
 */
public final class BlockStateUpdates {
    /**
     * Volatile so that the unsynchronized set sees a provider installed by register from another
     * thread.
     */
    private static volatile Setter setter = Level::setBlock;
    /**
     * Read and written only inside the synchronized register. Non-null once any provider has been
     * accepted.
     */
    private static ResourceLocation owner;

    private BlockStateUpdates() {
    }

    public static synchronized void register(ResourceLocation id, Setter provider) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(provider);
        // Only the first registration is accepted. A second call fails and names the first id,
        // even when it passes the same id again.
        if (owner != null) throw new IllegalStateException("Block state updates are already supplied by " + owner);
        owner = id;
        setter = provider;
    }

    public static boolean set(Level level, BlockPos pos, BlockState state, int flags) { return setter.set(level, pos, state, flags); }

    @FunctionalInterface public interface Setter { boolean set(Level level, BlockPos pos, BlockState state, int flags); }
}
