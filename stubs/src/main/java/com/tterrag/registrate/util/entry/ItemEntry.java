// Stand-in for Registrate: a registered item, made and registered on first use, written from this project's calls; not the real API.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemEntry<T extends Item> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<T> factory;
    private T item;

    public ItemEntry(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Override
    public synchronized T get() {
        if (item == null) {
            item = factory.get();
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                BuiltInRegistries.ITEM.register(id, item);
            }
        }
        return item;
    }

    public boolean isIn(ItemStack stack) {
        return stack != null && stack.is(get());
    }
}
