/*
 * Item handler that reports every slot change to a TransferMeter. It compares the slot with a copy
 * of what the slot held after its previous change. onLoad rebuilds those copies, so loaded
 * contents are not counted as incoming items.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class TransferItemStackHandler extends ItemStackHandler implements TransferTrackedStorage {
    private final TransferMeter meter;
    private final Map<Integer, ItemStack> prev = new HashMap<>();

    public TransferItemStackHandler(int slots, TransferMeter meter) {
        super(slots);
        this.meter = meter;
    }

    @Override public TransferMeter.Rates transferRates() {
        return meter.rates();
    }

    @Override protected void onContentsChanged(int slot) {
        ItemStack before = prev.getOrDefault(slot, ItemStack.EMPTY);
        ItemStack after = getStackInSlot(slot);
        boolean sameItem = ItemStack.isSameItemSameComponents(before, after);

        // If the item is the same, only growth counts as input and only loss as output, so 10 iron
        // becoming 4 records 0 in and 6 out. A different item counts as a full swap, so 10 iron
        // replaced by 3 gold records 3 in and 10 out.
        meter.record(
                sameItem ? Math.max(0, after.getCount() - before.getCount()) : after.getCount(),
                sameItem ? Math.max(0, before.getCount() - after.getCount()) : before.getCount());

        if (after.isEmpty()) prev.remove(slot);
        else prev.put(slot, after.copy());
    }

    @Override protected void onLoad() {
        prev.clear();
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            if (!stack.isEmpty()) prev.put(i, stack.copy());
        }
    }
}
