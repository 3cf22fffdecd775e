/*
 * Presents a fixed number of slots as one modifiable item handler, passing each call to the
 * handler that owner returns for that slot index. The slot index is passed through unchanged, so
 * the owning handler must use the same numbering.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.function.IntFunction;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public record RoutedItemHandler(
    int slots,
    IntFunction<IItemHandlerModifiable> owner
) implements IItemHandlerModifiable {
    /**
     * The bounds check runs before owner is called, so owner only ever sees indices from 0 to
     * slots - 1.
     */
    private IItemHandlerModifiable handler(final int slot) {
        if (slot < 0 || slot >= this.slots) {
            throw new IndexOutOfBoundsException(slot);
        }
        
        return this.owner.apply(slot);
    }

    @Override
    public int getSlots() {
        return this.slots;
    }

    @Override
    public ItemStack getStackInSlot(final int slot) {
        // Returns a copy, so callers cannot change the stored stack by mutating the result.
        return this.handler(slot).getStackInSlot(slot).copy();
    }

    @Override
    public ItemStack insertItem(final int slot, final ItemStack stack, final boolean simulate) {
        return this.handler(slot).insertItem(slot, stack, simulate);
    }

    @Override
    public ItemStack extractItem(final int slot, final int amount, final boolean simulate) {
        return this.handler(slot).extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(final int slot) {
        return this.handler(slot).getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(final int slot, final ItemStack stack) {
        return this.handler(slot).isItemValid(slot, stack);
    }

    @Override
    public void setStackInSlot(final int slot, final ItemStack stack) {
        this.handler(slot).setStackInSlot(slot, stack);
    }
}
