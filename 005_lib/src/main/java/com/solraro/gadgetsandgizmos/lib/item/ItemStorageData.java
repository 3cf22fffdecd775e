/*
 * Gives access to the custom data of the stack that really holds an item's storage. For a
 * RemovableItemStorage item that is a backing stack obtained from the carrier; for any other item
 * it is the carrier itself. read returns a copy and view the live tag of that stack, while write
 * sets new data on it and hands it back to the carrier. inserted and insert keep a single
 * one-count stack in the carrier's container component.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Reads and writes the custom-data root of an item's backing storage stack.
 * Wrapper items resolve to their backing stack through {@link RemovableItemStorage}.
 */
public final class ItemStorageData {
	private ItemStorageData() {
	}

	/** Returns a detached single-item copy of the carried-storage component. */
	public static ItemStack inserted(ItemStack carrier) {
		return carrier.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyOne();
	}

	/** Stores a detached single-item copy, or clears the storage component when it is empty. */
	public static void insert(ItemStack carrier, ItemStack storage) {
		if (storage.isEmpty()) {
			carrier.remove(DataComponents.CONTAINER);
		} else {
			// Only a count of one is kept, so inserting a stack of 16 stores a single item.
			carrier.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(storage.copyWithCount(1))));
		}
	}

	/** Resolves the backing stack as returned by the carrier's item. */
	public static ItemStack resolve(ItemStack carrier) {
		// A null or empty carrier resolves to the empty stack; read then yields an empty compound,
		// and write does nothing.
		if (carrier == null || carrier.isEmpty()) {
			return ItemStack.EMPTY;
		}
		return carrier.getItem() instanceof RemovableItemStorage source ? source.storageItem(carrier) : carrier;
	}

	/** Returns a detached copy of the root compound from the backing stack. */
	public static CompoundTag read(ItemStack carrier) {
		return resolve(carrier).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	/**
	 * Returns a view of the live component NBT.  Callers must not mutate the
	 * tag; use {@link #read(ItemStack)} for owned copies.
	 */
	public static CompoundTag view(ItemStack carrier) {
		return resolve(carrier).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
	}

	/** Replaces the root compound on the backing stack and writes it back through wrappers. */
	public static void write(ItemStack carrier, CompoundTag data) {
		ItemStack storage = resolve(carrier);
		if (storage.isEmpty()) {
			return;
		}
		storage.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		// The changed stack is passed back through storageItem so the carrier stores it; for any
		// other item the data already sits on the carrier.
		if (carrier.getItem() instanceof RemovableItemStorage source) {
			source.storageItem(carrier, storage);
		}
	}
}
