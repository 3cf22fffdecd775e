package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.item.ItemStack;

/**
 * The two frequency items (main and sub frequency) a wireless signal endpoint is tuned to. It is
 * bound once either item is set; the items are kept as single copies.
 */
public final class FrequencyBinding {
    private final String name;
    private ItemStack first = ItemStack.EMPTY;
    private ItemStack second = ItemStack.EMPTY;

    public FrequencyBinding(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public void set(ItemStack first, ItemStack second) {
        this.first = first == null || first.isEmpty() ? ItemStack.EMPTY : first.copyWithCount(1);
        this.second = second == null || second.isEmpty() ? ItemStack.EMPTY : second.copyWithCount(1);
    }

    public boolean isBound() {
        return !first.isEmpty() || !second.isEmpty();
    }

    public ItemStack first() {
        return first.copy();
    }

    public ItemStack second() {
        return second.copy();
    }
}
