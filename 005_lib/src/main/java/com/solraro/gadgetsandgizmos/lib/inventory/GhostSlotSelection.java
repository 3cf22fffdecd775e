/*
 * Helpers for placing a carried item into a ghost slot from outside the menu's click handling.
 * contains requires a GhostInventoryMenu whose ghost handler backs an active slot. accept then
 * stores a one-count copy and marks the slot changed, or returns false and changes nothing. Unlike
 * GhostInventoryMenu.clicked, accept makes no duplicate check.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/// Validates and routes carried items into an active ghost inventory slot.
public final class GhostSlotSelection {
	private GhostSlotSelection() {
	}

	public static boolean contains(AbstractContainerMenu menu, Slot slot) {
		return menu instanceof GhostInventoryMenu<?> ghost && slot instanceof SlotItemHandler itemSlot
				&& itemSlot.getItemHandler() == ghost.ghostInventory && slot.isActive();
	}

	public static boolean accept(AbstractContainerMenu menu, Slot slot, ItemStack carried) {
		if (!contains(menu, slot) || carried.isEmpty() || !slot.mayPlace(carried)) return false;
		slot.set(carried.copyWithCount(1));
		slot.setChanged();
		return true;
	}
}
