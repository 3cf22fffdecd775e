// Stand-in for Create: its items the project names, written from this project's calls; not the real API.
package com.simibubi.create;

import com.tterrag.registrate.util.entry.ItemEntry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final ItemEntry<Item> WRENCH = new ItemEntry<>(ResourceLocation.fromNamespaceAndPath("create", "wrench"),
            () -> new Item(new Item.Properties()));

    private AllItems() {
    }
}
