// Stand-in for Minecraft: a vanilla inventory by slots, written from this project's calls; not the real API.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    /** Marks the contents as changed (to be saved); a plain container has nothing to do. */
    default void setChanged() {
    }

    /** Takes up to amount items out of the slot and returns them. */
    default ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, stack.getCount());
        ItemStack out = stack.copyWithCount(taken);
        setItem(slot, taken == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - taken));
        return out;
    }
}
