/*
 * Appends an enchantment's description to an enchanted book's tooltip, at most once per tooltip.
 * One static call checks the item, its stored enchantments and the existing lines in turn, and
 * returns whether it added a line.
 */
package com.solraro.gadgetsandgizmos.lib.client.tooltip;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Shared rules for appending enchantment descriptions to enchanted book tooltips.
 */
public final class EnchantedBookTooltips {
    private EnchantedBookTooltips() {}

    /**
     * Adds a description when the hovered book has the enchantment and the description is not already present.
     *
     * @return whether a component was added
     */
    public static boolean appendDescription(
            ItemStack stack, ResourceKey<Enchantment> enchantment, Component description, List<Component> tooltip) {
        if (!stack.is(Items.ENCHANTED_BOOK)) {
            return false;
        }

        // Books keep their enchantments in the stored-enchantments component. A missing component
        // reads as empty, so the check below fails, and entries at level 0 do not count.
        var stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        boolean hasEnchantment = stored.entrySet().stream()
                .anyMatch(entry -> entry.getKey().is(enchantment) && entry.getIntValue() > 0);
        if (!hasEnchantment) {
            return false;
        }

        String guide = description.getString();
        // Lines are compared by plain text, so the same wording added by another source blocks a
        // second copy.
        if (tooltip.stream().anyMatch(line -> line.getString().equals(guide))) {
            return false;
        }

        return tooltip.add(description);
    }
}
