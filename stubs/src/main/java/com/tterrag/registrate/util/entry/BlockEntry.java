// Stand-in for Registrate: a registered block, made and registered on first use, written from this project's calls; not the real API.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The first get builds and registers the block, skipping an id that is already taken, and later
 * gets return that same block.
 */
public class BlockEntry<T extends Block> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<T> factory;
    private T block;

    public BlockEntry(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Override
    public synchronized T get() {
        if (block == null) {
            block = factory.get();
            if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                BuiltInRegistries.BLOCK.register(id, block);
            }
        }
        return block;
    }

    public boolean has(BlockState state) {
        return state != null && state.is(get());
    }

    public BlockState getDefaultState() {
        return get().defaultBlockState();
    }
}
