package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * A map key for an item kind: stacks of the same item with the same components are equal whatever
 * their counts. It holds its own one-item copy, so later changes to the given stack don't move it.
 */
public final class ItemStackKey {
    private final ItemStack stack;
    private final int hash;

    public ItemStackKey(ItemStack stack) {
        this.stack = stack.copyWithCount(1);
        this.hash = ItemStack.hashItemAndComponents(this.stack);
    }

    /** A fresh one-item copy of the keyed stack. */
    public ItemStack stack() {
        return stack.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStackKey key && ItemStack.isSameItemSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
