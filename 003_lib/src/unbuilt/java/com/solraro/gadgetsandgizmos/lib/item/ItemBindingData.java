/*
 * Reads and removes named compounds in an item's custom data component. On removal it also strips
 * a matching bracketed label from the item's custom name.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ItemBindingData {
    private ItemBindingData() {}

    public static CompoundTag read(ItemStack stack, String root) {
        // Works on a copy of the tag and yields an empty compound when root is absent, so changes
        // to the result never reach the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(root);
    }

    public static boolean clear(ItemStack stack, String root, String label) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Returns false only when there is nothing under root to remove.
        if (!tag.contains(root)) return false;

        tag.remove(root);
        // Drops the whole component once no other keys remain.
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        if (stack.has(DataComponents.CUSTOM_NAME) && label != null && !label.isBlank()) {
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            String value = name.getString();
            String suffix = " [" + label.trim() + "]";
            // For example, label " Bound " gives the suffix " [Bound]", so "Wand [Bound]" becomes
            // "Wand". If that matches the item's default name, the custom name is removed rather
            // than kept.
            if (value.endsWith(suffix)) {
                String restored = value.substring(0, value.length() - suffix.length());
                if (restored.equals(stack.getItem().getName(stack).getString())) stack.remove(DataComponents.CUSTOM_NAME);
                else stack.set(DataComponents.CUSTOM_NAME, Component.literal(restored).withStyle(name.getStyle()));
            }
        }
        return true;
    }
}
