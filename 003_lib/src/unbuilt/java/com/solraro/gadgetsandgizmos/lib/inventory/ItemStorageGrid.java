/*
 * Presents the slots of several item handlers as one searchable grid, nine columns wide, that the
 * caller scrolls by row. refresh rebuilds the handler list and the list of matching slots, then
 * clamps the scroll offset. After that, every slot argument is an index into the visible page,
 * shifted by the current row times nine. The stack, extract, exchange and insert calls act
 * directly on the underlying handlers through the saved handler-slot pairs. Until refresh runs,
 * both lists are empty, so slot lookups find nothing.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ItemStorageGrid {
    private record Entry(IItemHandler handler, int slot) {
    }

    private final List<IItemHandler> handlers = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Index into entries of the first visible slot; refresh only ever sets it to a multiple of
     * nine.
     */
    private int offset;

    public void refresh(Collection<? extends IItemHandler> sources, String search, int row, int rows) {
        handlers.clear(); entries.clear();
        var seen = Collections.newSetFromMap(new IdentityHashMap<IItemHandler, Boolean>());
        var filter = search.strip().toLowerCase(Locale.ROOT);
        for (var handler : sources) {
            // Nulls and repeats of the same handler object are skipped, so no handler's slots are
            // listed twice.
            if (handler == null || !seen.add(handler)) continue;
            handlers.add(handler);
            for (var slot = 0; slot < handler.getSlots(); slot++) {
                var stack = handler.getStackInSlot(slot);
                // A blank search lists every slot, empty ones included. Otherwise only non-empty
                // stacks are listed whose lowercased name or whose registry id contains the
                // lowercased text.
                if (filter.isEmpty() || !stack.isEmpty() && (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(filter) || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains(filter))) {
                    entries.add(new Entry(handler, slot));
                }
            }
        }
        // Clamps the start row to between 0 and total rows minus visible rows. For example, 20
        // entries make 3 rows, so with 2 visible a requested row 5 becomes row 1, which is offset
        // 9.
        offset = Math.max(0, Math.min(row, Math.max(0, (entries.size() + 8) / 9 - rows))) * 9;
    }

    public int rows() { return (entries.size() + 8) / 9; }

    public int row() { return offset / 9; }

    public ItemStack stack(int slot) {
        var entry = entry(slot);
        return entry == null ? ItemStack.EMPTY : entry.handler.getStackInSlot(entry.slot).copy();
    }

    public ItemStack extract(int slot, int amount) {
        var entry = entry(slot);
        return entry == null ? ItemStack.EMPTY : entry.handler.extractItem(entry.slot, amount, false);
    }

    public ItemStack simulateExtract(int slot, int amount) {
        var entry = entry(slot);
        return entry == null ? ItemStack.EMPTY : entry.handler.extractItem(entry.slot, amount, true);
    }

    /**
     * Swaps the offered stack for the whole stack in a grid slot and returns what the caller
     * should now hold; anything that cannot be put back into storage is handed to recover.
     */
    public ItemStack exchange(int slot, ItemStack offered, Consumer<ItemStack> recover) {
        var entry = entry(slot);
        if (entry == null || offered.isEmpty()) return offered;
        var stored = entry.handler.getStackInSlot(entry.slot).copy();
        // Returns offered unchanged when the slot is empty, holds more than one stack's worth,
        // rejects the offered item, or cannot take the whole offered count.
        if (stored.isEmpty() || stored.getCount() > stored.getMaxStackSize() || !entry.handler.isItemValid(entry.slot, offered)
                || offered.getCount() > Math.min(entry.handler.getSlotLimit(entry.slot), offered.getMaxStackSize())) return offered;
        // A simulated full extraction must match the stored stack exactly before anything is
        // really taken out.
        var preview = entry.handler.extractItem(entry.slot, stored.getCount(), true);
        if (preview.getCount() != stored.getCount() || !ItemStack.isSameItemSameComponents(preview, stored)) return offered;
        var extracted = entry.handler.extractItem(entry.slot, stored.getCount(), false);
        // A partial real extraction is undone by reinserting into the same slot, and any leftover
        // is sent to recover.
        if (extracted.getCount() != stored.getCount()) { recover.accept(entry.handler.insertItem(entry.slot, extracted, false)); return offered; }
        var remainder = entry.handler.insertItem(entry.slot, offered, false);
        if (remainder.isEmpty()) return extracted;
        // Offered only partly fit, so the extracted stack goes back into storage, preferring this
        // slot. The part that cannot be placed goes to recover, while the caller keeps the
        // uninserted remainder.
        recover.accept(insert(extracted, slot, false));
        return remainder;
    }

    /**
     * Tries the preferred visible slot first, then every slot of every refreshed handler, whether
     * the search matched it or not, and returns what did not fit.
     */
    public ItemStack insert(ItemStack stack, int preferredSlot, boolean simulate) {
        var remaining = stack.copy();
        var preferred = entry(preferredSlot);
        if (preferred != null) remaining = preferred.handler.insertItem(preferred.slot, remaining, simulate);
        // First pass tops up occupied slots, second pass fills empty ones.
        for (var pass = 0; pass < 2 && !remaining.isEmpty(); pass++) for (var handler : handlers) for (var slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
            if (preferred != null && preferred.handler == handler && preferred.slot == slot) continue;
            var stored = handler.getStackInSlot(slot);
            // Reads as (pass == 0) == occupied, so pass 0 acts only on occupied slots and pass 1
            // only on empty ones.
            if (pass == 0 == !stored.isEmpty()) remaining = handler.insertItem(slot, remaining, simulate);
        }
        return remaining;
    }

    private Entry entry(int slot) {
        // slot is relative to the current page, so slot 3 at offset 9 is entries index 12; an
        // index that wrapped negative on overflow is rejected too.
        var index = offset + slot;
        return slot < 0 || index < 0 || index >= entries.size() ? null : entries.get(index);
    }
}
