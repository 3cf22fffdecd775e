/*
 * Keeps per-feature compounds under named keys inside an item's custom-data component, always
 * editing a copy of the whole tag and then setting a fresh component back. write replaces one
 * key's compound and read returns it. clear drops the key, removes the component if nothing is
 * left, and trims a matching label suffix from the custom name.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes small namespaced records in an item's generic custom-data
 * component.  The returned {@link CompoundTag} is always a detached copy.
 */
public final class ItemBindingData {
	private ItemBindingData() {
	}

	/** Returns a detached copy of the compound stored under {@code root}. */
	public static CompoundTag read(ItemStack stack, String root) {
		CompoundTag data = customData(stack).copyTag();
		// A missing root yields an empty compound, so callers can add keys and pass it straight to
		// write.
		return data.getCompound(root);
	}

	/** Stores a detached copy of {@code binding} below {@code root}. */
	public static void write(ItemStack stack, String root, CompoundTag binding) {
		CompoundTag copy = customData(stack).copyTag();
		copy.put(root, binding.copy());
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(copy));
	}

	/**
	 * Clears one binding root and the {@code " [label]"} naming suffix.
	 * When the remaining name equals the item's default name, the custom name
	 * is removed instead of being kept as an exact copy.
	 */
	public static boolean clear(ItemStack stack, String root, @Nullable String label) {
		CompoundTag copy = customData(stack).copyTag();
		if (!copy.contains(root)) {
			// When the root is absent, neither the data nor the custom name is touched.
			return false;
		}
		copy.remove(root);
		// Removing the component when the tag is empty avoids leaving an empty custom-data entry
		// on the stack.
		if (copy.isEmpty()) {
			stack.remove(DataComponents.CUSTOM_DATA);
		} else {
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(copy));
		}

		if (stack.has(DataComponents.CUSTOM_NAME) && label != null && !label.isBlank()) {
			Component name = stack.get(DataComponents.CUSTOM_NAME);
			String text = name.getString();
			String suffix = " [" + label.trim() + "]";
			// Example: with label "Home" the suffix is " [Home]", so "Compass [Home]" becomes
			// "Compass". If that equals the item's default name the custom name is removed;
			// otherwise the trimmed text keeps the old style.
			if (text.endsWith(suffix)) {
				String base = text.substring(0, text.length() - suffix.length());
				if (base.equals(stack.getItem().getName(stack).getString())) {
					stack.remove(DataComponents.CUSTOM_NAME);
				} else {
					stack.set(DataComponents.CUSTOM_NAME, Component.literal(base).withStyle(name.getStyle()));
				}
			}
		}
		return true;
	}

	private static CustomData customData(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
	}
}
