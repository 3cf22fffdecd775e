// Stand-in for NeoForge: an item inventory whose slots can be set, written from this project's calls; not the real API.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
