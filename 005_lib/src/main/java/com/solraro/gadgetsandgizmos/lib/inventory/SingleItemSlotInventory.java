/*
 * Item handler whose slots each hold at most one item. The allowed predicate decides which items
 * are valid, and every slot change is reported to changed. matchingSlot picks the first empty slot
 * that accepts a stack, and the hand-insert path passes that slot to SlotItemTransfers.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class SingleItemSlotInventory extends ItemStackHandler {
    private final BiPredicate<Integer, ItemStack> allowed;
    private final IntConsumer changed;

    public SingleItemSlotInventory(final int slots, final BiPredicate<Integer, ItemStack> allowed, final IntConsumer changed) {
        super(slots);
        this.allowed = Objects.requireNonNull(allowed);
        this.changed = Objects.requireNonNull(changed);
    }

    @Override
    public int getSlotLimit(final int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(final int slot, final ItemStack stack) {
        return this.allowed.test(slot, stack);
    }

    @Override
    protected void onContentsChanged(final int slot) {
        this.changed.accept(slot);
    }

    @Override
    public void setStackInSlot(final int slot, final ItemStack stack) {
        // Stacks of more than one item are rejected with an exception, not trimmed.
        if (stack.getCount() > 1) {
            throw new IllegalArgumentException("Only one item fits in a slot");
        }
        
        super.setStackInSlot(slot, stack);
    }

    @Override
    public void deserializeNBT(final HolderLookup.Provider provider, final CompoundTag tag) {
        final int size = this.getSlots();
        final CompoundTag data = tag.copy();
        // Size is forced to the current slot count so saved data cannot resize the inventory. The
        // caller's tag is copied first, so it is not modified.
        data.putInt("Size", size);
        super.deserializeNBT(provider, data);
        
        // Any stack loaded with a count above one is trimmed to a single item.
        for (int idx = 0; idx < size; idx++) {
            final ItemStack stack = this.stacks.get(idx);
            
            if (stack.getCount() > 1) {
                this.stacks.set(idx, stack.copyWithCount(1));
            }
        }
    }

    /**
     * Returns -1 for an empty stack or when no empty slot accepts it.
     */
    public int matchingSlot(final ItemStack stack) {
        if (stack.isEmpty()) {
            return -1;
        }

        for (int idx = 0; idx < this.getSlots(); idx++) {
            if (this.getStackInSlot(idx).isEmpty() && this.isItemValid(idx, stack)) {
                return idx;
            }
        }

        return -1;
    }

    public boolean insertFromHand(final Player player, final ItemStack stack, final boolean client) {
        final int slot = this.matchingSlot(stack);
        // The fourth argument is false for creative players. slot may be -1 when no slot matches.
        return SlotItemTransfers.insertOne(this, slot, stack, !player.isCreative(), client);
    }

    public boolean extractToPlayer(final int slot, final Player player, final boolean client) {
        return SlotItemTransfers.extractToPlayer(this, slot, player, client);
    }
}
