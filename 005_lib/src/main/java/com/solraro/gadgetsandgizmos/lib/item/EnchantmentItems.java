/*
 * Tells whether a stack is an enchanted book whose stored-enchantments component lists the given
 * enchantment at a level above zero; any other item yields false.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Small inspection helpers for enchanted-book item variants.
 */
public final class EnchantmentItems {
	private EnchantmentItems() {
	}

	public static boolean stores(ItemStack stack, ResourceKey<Enchantment> enchantment) {
		if (!stack.is(Items.ENCHANTED_BOOK)) {
			return false;
		}
		// A book without the stored component counts as no match, and an entry whose level is zero
		// never counts.
		ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
		return stored != null && stored.entrySet().stream()
				.anyMatch(entry -> entry.getKey().is(enchantment) && entry.getIntValue() > 0);
	}
}
