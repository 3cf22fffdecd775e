/*
 * Moves exactly one item between a handler slot and a hand stack or player. Every path checks the
 * slot range first and can run as a dry run that changes nothing.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Moves exactly one item between a slot and a player. */
public final class SlotItemTransfers {
    private SlotItemTransfers() {}

    /**
     * Succeeds only when the slot index is in range, the hand is non-empty, the slot is empty and
     * accepts the item. A simulated insert of a one-item copy must leave no remainder before the
     * real insert runs, and the hand shrinks by one only when consume is set.
     */
    public static boolean insertOne(IItemHandler inventory, int slot, ItemStack hand, boolean consume, boolean simulate) {
        if (slot < 0 || slot >= inventory.getSlots() || hand.isEmpty() || !inventory.getStackInSlot(slot).isEmpty() || !inventory.isItemValid(slot, hand)) {
            return false;
        }
        if (!inventory.insertItem(slot, hand.copyWithCount(1), true).isEmpty()) return false;
        if (simulate) return true;
        if (!inventory.insertItem(slot, hand.copyWithCount(1), false).isEmpty()) return false;
        if (consume) hand.shrink(1);
        return true;
    }

    public static ItemStack takeOne(IItemHandler inventory, int slot, boolean simulate) {
        // An out-of-range slot yields the empty stack rather than reaching the handler.
        return slot < 0 || slot >= inventory.getSlots() ? ItemStack.EMPTY : inventory.extractItem(slot, 1, simulate);
    }

    /**
     * The client flag doubles as simulate, so the client only learns whether an item could be
     * taken. The server extracts it and drops it at the player if the inventory cannot take it.
     */
    public static boolean extractToPlayer(IItemHandler inventory, int slot, Player player, boolean client) {
        ItemStack extracted = takeOne(inventory, slot, client);
        if (extracted.isEmpty()) return false;
        if (client) return true;
        if (!player.getInventory().add(extracted)) player.drop(extracted, false);
        return true;
    }
}
