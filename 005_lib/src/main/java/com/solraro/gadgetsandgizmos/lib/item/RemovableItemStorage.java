package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.world.item.ItemStack;

/**
 * Optional projection for an item whose storage is held by another item stack.
 *
 * <p>{@link ItemStorageData} reads the backing stack through
 * {@link #storageItem(ItemStack)} and writes changes back through
 * {@link #storageItem(ItemStack, ItemStack)}.
 */
public interface RemovableItemStorage {
	/** Returns the backing storage stack of the carrier. */
	ItemStack storageItem(ItemStack carrier);

	/** Stores the given backing stack on the carrier. */
	void storageItem(ItemStack carrier, ItemStack storage);
}
