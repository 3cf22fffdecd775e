/*
 * Builds a scrolling grid view over item handlers, with either one cell per slot or one cell per
 * distinct item showing a summed count, and routes clicks back to the underlying slots. Each
 * refresh call rebuilds the handler list and the cell list, then clamps the scroll position. The
 * index arguments of the other methods are relative to the viewport and are shifted by that scroll
 * offset. Nothing watches the handlers, so a cell keeps pointing at its slot until the next
 * refresh. Grouped extraction therefore rechecks each slot's contents before taking from it.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Flattens sources into indexed slots, optionally grouped by item, within a scrolling viewport.
 */
public final class ItemStorageGrid {
    private record Entry(IItemHandler handler, int slot) { }

    /**
     * One distinct item. The first stack seen is the sample, entries lists every slot holding that
     * item in scan order, and count is the saturating total across them.
     */
    private static final class Group {
        private final ItemStack sample;
        private final List<Entry> entries = new ArrayList<>();
        private long count;

        private Group(ItemStack sample) {
            this.sample = sample;
        }
    }

    /**
     * Every distinct non-null source from the last refresh, including slots the search filtered
     * out; insert scans all of these.
     */
    private final List<IItemHandler> handlers = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private boolean grouped;
    /**
     * Index of the first visible cell, always a whole number of rows times columns.
     */
    private int offset;
    private int columns = 9;

    public void refresh(Collection<? extends IItemHandler> sources, String search, int rowOffset, int maxRows) {
        refresh(sources, search, rowOffset, maxRows, 9);
    }

    public void refresh(Collection<? extends IItemHandler> sources, String search, int rowOffset, int maxRows, int maxColumns) {
        if (maxColumns < 1 || maxRows < 1) throw new IllegalArgumentException("Inventory grid dimensions must be positive");

        grouped = false;
        groups.clear();
        columns = maxColumns;
        handlers.clear();
        entries.clear();
        // An identity set, so a handler passed twice is scanned once, even when two different
        // handlers compare equal.
        Set<IItemHandler> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // An empty needle shows every slot, empty ones included. Any search text drops empty
        // stacks and keeps a stack whose hover name or registry id contains the text.
        String needle = search.strip().toLowerCase(Locale.ROOT);
        for (IItemHandler handler : sources) {
            if (handler == null || !seen.add(handler)) continue;
            handlers.add(handler);
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!needle.isEmpty() && (stack.isEmpty() || (!stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
                        && !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains(needle)))) continue;
                entries.add(new Entry(handler, slot));
            }
        }
        // Clamps the requested row to the last full page, then converts it to a cell index. For
        // example, 50 cells in 9 columns make 6 rows; with 4 visible rows, a request for row 5
        // becomes row 2 and offset 18.
        offset = Math.max(0, Math.min(rowOffset, Math.max(0, rows() - maxRows))) * columns;
    }

    public void refreshGrouped(Collection<? extends IItemHandler> sources, String search, int rowOffset, int maxRows, int maxColumns) {
        if (maxColumns < 1 || maxRows < 1) throw new IllegalArgumentException("Inventory grid dimensions must be positive");

        columns = maxColumns;
        grouped = true;
        handlers.clear();
        entries.clear();
        groups.clear();
        LinkedHashMap<ItemStackKey, Group> byKey = new LinkedHashMap<>();
        Set<IItemHandler> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        String needle = search.strip().toLowerCase(Locale.ROOT);
        for (IItemHandler handler : sources) {
            if (handler == null || !seen.add(handler)) continue;
            handlers.add(handler);
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // Grouped views never show empty slots. The search filter runs later against each
                // group's sample, so every slot of a matching item is counted together.
                if (stack.isEmpty()) continue;
                ItemStackKey key = new ItemStackKey(stack);
                Group group = byKey.get(key);
                if (group == null) {
                    group = new Group(key.stack());
                    byKey.put(key, group);
                }
                // Adds at most the room left below Long.MAX_VALUE, so the total saturates instead
                // of wrapping.
                group.count += Math.min(Long.MAX_VALUE - group.count, stack.getCount());
                group.entries.add(new Entry(handler, slot));
            }
        }
        // byKey is a LinkedHashMap, so groups keep the order in which their item was first found.
        for (Group group : byKey.values()) {
            if (needle.isEmpty() || group.sample.getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
                    || BuiltInRegistries.ITEM.getKey(group.sample.getItem()).toString().contains(needle)) groups.add(group);
        }
        offset = Math.max(0, Math.min(rowOffset, Math.max(0, rows() - maxRows))) * columns;
    }

    public int rows() {
        // Ceiling division: 10 cells in 9 columns make 2 rows.
        return ((grouped ? groups.size() : entries.size()) + columns - 1) / columns;
    }

    public int row() {
        return offset / columns;
    }

    public ItemStack stack(int index) {
        if (grouped) {
            Group group = group(index);
            // Grouped cells show the sample capped at one max stack, because an ItemStack count is
            // an int; count returns the full long total.
            return group == null ? ItemStack.EMPTY : group.sample.copyWithCount((int) Math.min(group.count, group.sample.getMaxStackSize()));
        }
        Entry entry = entry(index);
        // Returns a copy, so changing the result does not touch the stored stack.
        return entry == null ? ItemStack.EMPTY : entry.handler.getStackInSlot(entry.slot).copy();
    }

    public long count(int index) {
        // Flat cells report the live slot count by way of stack.
        if (!grouped) return stack(index).getCount();
        Group group = group(index);
        return group == null ? 0 : group.count;
    }

    public ItemStack extract(int index, int amount) {
        if (grouped) return extractGroup(index, amount, false);
        Entry entry = entry(index);
        return entry == null ? ItemStack.EMPTY : entry.handler.extractItem(entry.slot, amount, false);
    }

    public ItemStack simulateExtract(int index, int amount) {
        if (grouped) return extractGroup(index, amount, true);
        Entry entry = entry(index);
        return entry == null ? ItemStack.EMPTY : entry.handler.extractItem(entry.slot, amount, true);
    }

    /**
     * Swaps a carried stack with the contents of a single storage slot.
     *
     * <p>Grouped views insert the carried stack instead of swapping it.</p>
     */
    public ItemStack exchange(int index, ItemStack carried, Consumer<ItemStack> overflow) {
        // Grouped cells have no single slot to swap with, so the carried stack is inserted and the
        // remainder is returned as the new carried stack.
        if (grouped) return insert(carried, index, false);
        Entry entry = entry(index);
        if (entry == null || carried.isEmpty()) return carried;

        ItemStack slotContents = entry.handler.getStackInSlot(entry.slot).copy();
        // Returns carried untouched when the slot is empty, holds more than a normal stack,
        // rejects the carried item, or could not hold all of it. This way a swap never leaves part
        // of either stack behind.
        if (slotContents.isEmpty() || slotContents.getCount() > slotContents.getMaxStackSize()
                || !entry.handler.isItemValid(entry.slot, carried)
                || carried.getCount() > Math.min(entry.handler.getSlotLimit(entry.slot), carried.getMaxStackSize())) return carried;

        // Simulates first: the whole slot must come out as the same item, otherwise nothing is
        // moved.
        ItemStack probe = entry.handler.extractItem(entry.slot, slotContents.getCount(), true);
        if (probe.getCount() != slotContents.getCount() || !ItemStack.isSameItemSameComponents(probe, slotContents)) return carried;

        ItemStack removed = entry.handler.extractItem(entry.slot, slotContents.getCount(), false);
        // If the real extraction falls short of the simulation, the removed items go back into the
        // same slot, and whatever that slot refuses goes to overflow instead of being lost.
        if (removed.getCount() != slotContents.getCount()) {
            overflow.accept(entry.handler.insertItem(entry.slot, removed, false));
            return carried;
        }

        ItemStack placed = entry.handler.insertItem(entry.slot, carried, false);
        // Full success: the carried stack now sits in the slot, and the old contents become the
        // new carried stack.
        if (placed.isEmpty()) return removed;
        // Partial placement: the old contents go back into storage, preferring this cell, with any
        // excess sent to overflow. The part of the carried stack that did not fit stays carried.
        overflow.accept(insert(removed, index, false));
        return placed;
    }

    public ItemStack insert(ItemStack stack, int preferredIndex, boolean simulate) {
        ItemStack result = stack.copy();
        // The preferred cell is tried first; in grouped mode that is the group's first slot.
        Entry preferred = entry(preferredIndex);
        if (preferred != null) result = preferred.handler.insertItem(preferred.slot, result, simulate);
        // First pass fills occupied slots, second pass fills empty ones.
        for (int pass = 0; pass < 2 && !result.isEmpty(); pass++) {
            for (IItemHandler handler : handlers) {
                for (int slot = 0; slot < handler.getSlots() && !result.isEmpty(); slot++) {
                    if (preferred != null && preferred.handler == handler && preferred.slot == slot) continue;
                    ItemStack existing = handler.getStackInSlot(slot);
                    // Skips empty slots on pass 0 and occupied slots on pass 1, so existing stacks
                    // are topped up before new slots are started. Every source is scanned, not
                    // only the visible cells.
                    if ((pass == 0) != !existing.isEmpty()) continue;
                    result = handler.insertItem(slot, result, simulate);
                }
            }
        }
        return result;
    }

    private Entry entry(int index) {
        if (grouped) {
            Group group = group(index);
            return group == null || group.entries.isEmpty() ? null : group.entries.getFirst();
        }
        int flatIndex = offset + index;
        // Checking index < 0 separately keeps a negative index from reaching cells above the
        // viewport. The flatIndex checks also reject a sum that overflowed.
        return index < 0 || flatIndex < 0 || flatIndex >= entries.size() ? null : entries.get(flatIndex);
    }

    private Group group(int index) {
        int flatIndex = offset + index;
        return index < 0 || flatIndex < 0 || flatIndex >= groups.size() ? null : groups.get(flatIndex);
    }

    private ItemStack extractGroup(int index, int amount, boolean simulate) {
        Group group = group(index);
        if (group == null || amount <= 0) return ItemStack.EMPTY;
        // One call never yields more than one max stack; asking for 100 of an item that stacks to
        // 64 gives a limit of 64.
        int limit = Math.min(amount, group.sample.getMaxStackSize());
        ItemStack result = ItemStack.EMPTY;
        for (Entry entry : group.entries) {
            if (result.getCount() >= limit) break;
            ItemStack existing = entry.handler.getStackInSlot(entry.slot);
            // Skips slots whose contents changed since the refresh, or that would hand out a
            // different item.
            if (!ItemStack.isSameItemSameComponents(group.sample, existing)) continue;
            ItemStack probe = entry.handler.extractItem(entry.slot, limit - result.getCount(), true);
            if (!ItemStack.isSameItemSameComponents(group.sample, probe)) continue;
            ItemStack extracted = simulate ? probe
                    : entry.handler.extractItem(entry.slot, Math.min(limit - result.getCount(), probe.getCount()), false);
            if (result.isEmpty()) result = extracted.copy();
            else result.grow(extracted.getCount());
        }
        return result;
    }
}
