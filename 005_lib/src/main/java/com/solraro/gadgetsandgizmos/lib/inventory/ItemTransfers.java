package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Moves items between two item handlers. */
public final class ItemTransfers {
    private ItemTransfers() {
    }

    /**
     * Moves up to limit items that pass the filter from the source's slots, in slot order, into
     * the target, and returns how many moved. Each slot's items are first tried without effect, so
     * only what the target accepts leaves the source.
     */
    public static int move(IItemHandler from, IItemHandler to, Predicate<ItemStack> filter, int limit) {
        int moved = 0;
        for (int slot = 0; slot < from.getSlots() && moved < limit; slot++) {
            ItemStack available = from.extractItem(slot, limit - moved, true);
            if (available.isEmpty() || !filter.test(available)) continue;
            ItemStack rest = insert(to, available, true);
            int accepted = available.getCount() - rest.getCount();
            if (accepted <= 0) continue;
            ItemStack taken = from.extractItem(slot, accepted, false);
            ItemStack left = insert(to, taken, false);
            moved += taken.getCount() - left.getCount();
        }
        return moved;
    }

    /** Offers the stack to each slot of the handler in turn and returns what none took. */
    private static ItemStack insert(IItemHandler to, ItemStack stack, boolean simulate) {
        ItemStack rest = stack;
        for (int slot = 0; slot < to.getSlots() && !rest.isEmpty(); slot++) {
            rest = to.insertItem(slot, rest, simulate);
        }
        return rest;
    }
}
