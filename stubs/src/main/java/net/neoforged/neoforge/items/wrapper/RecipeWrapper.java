// Stand-in for NeoForge: an item handler seen as a recipe input, written from this project's calls; not the real API.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class RecipeWrapper implements RecipeInput {
    protected final IItemHandlerModifiable inv;

    public RecipeWrapper(IItemHandlerModifiable inv) {
        this.inv = inv;
    }

    public ItemStack getItem(int slot) {
        return inv.getStackInSlot(slot);
    }

    public int size() {
        return inv.getSlots();
    }
}
