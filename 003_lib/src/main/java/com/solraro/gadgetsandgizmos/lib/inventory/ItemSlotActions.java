/*
 * Runs one item from an input slot through a transform and puts the single resulting item into an
 * empty output slot of the same container.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ItemSlotActions {
    private ItemSlotActions() {}

    public static boolean apply(Container container, int inputSlot, int outputSlot, Predicate<ItemStack> allowed, UnaryOperator<ItemStack> action) {
        if (inputSlot == outputSlot || !container.getItem(outputSlot).isEmpty()) return false;
        var input = container.getItem(inputSlot);
        if (input.isEmpty() || !allowed.test(input)) return false;
        var res = action.apply(input.copyWithCount(1));
        // Every failed check, including a result that is empty or not exactly one item, returns
        // false before the container is touched.
        if (res == null || res.isEmpty() || res.getCount() != 1) return false;
        container.removeItem(inputSlot, 1);
        container.setItem(outputSlot, res);
        container.setChanged();
        return true;
    }
}
