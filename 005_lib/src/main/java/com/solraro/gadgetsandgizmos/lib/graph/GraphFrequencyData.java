/*
 * Reads and writes a pair of item selections, FrequencyFirst and FrequencySecond, on a node's data
 * tag. Each is stored as an item id string plus, when registries are available, the full stack
 * under the same name with a Stack suffix. read() prefers the stack and falls back to the id. When
 * none of the four keys exist, both items come from a "|"-separated string at
 * Defaults.frequency.Payload.Value.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GraphFrequencyData {
    private GraphFrequencyData() {
    }

    public static boolean hasSelection(CompoundTag data) {
        return data != null && (hasItems(data) || payload(data).contains("Value", Tag.TAG_STRING));
    }

    public static ItemStack read(CompoundTag data, String property, HolderLookup.Provider registries) {
        if (data == null || !validProperty(property)) return ItemStack.EMPTY;

        // Any stack read back is reduced to a count of one.
        if (registries != null && data.contains(property + "Stack", Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.parseOptional(registries, data.getCompound(property + "Stack"));
            if (!stack.isEmpty()) return stack.copyWithCount(1);
        }

        String id = data.getString(property);
        if (!hasItems(data)) {
            // Example: a Value of "a:x|a:y" gives a:x for FrequencyFirst and a:y for
            // FrequencySecond. With no separator, FrequencySecond gets an empty id.
            String[] pair = payload(data).getString("Value").split("\\|", -1);
            int idx = "FrequencyFirst".equals(property) ? 0 : 1;

            id = idx < pair.length ? pair[idx] : "";
        }

        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return ItemStack.EMPTY;

        return BuiltInRegistries.ITEM.getOptional(location)
            .map(ItemStack::new)
            .orElse(ItemStack.EMPTY);
    }

    public static void write(
        CompoundTag data,
        String property,
        ItemStack stack,
        HolderLookup.Provider registries
    ) {
        if (data == null || !validProperty(property)) return;

        // Null is treated as empty. An empty stack writes an empty id and removes any stored
        // stack.
        ItemStack copy = stack == null ? ItemStack.EMPTY : stack.copyWithCount(1);

        data.putString(property, copy.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(copy.getItem()).toString());

        if (copy.isEmpty() || registries == null) data.remove(property + "Stack");
        else data.put(property + "Stack", copy.saveOptional(registries));
    }

    public static boolean inherit(
        CompoundTag data,
        ItemStack first,
        ItemStack second,
        HolderLookup.Provider registries
    ) {
        // Fills only a node that has no selection yet, and only when at least one item is given.
        // Both stacks must be non-null.
        if (data == null || hasSelection(data) || (first.isEmpty() && second.isEmpty())) return false;

        write(data, "FrequencyFirst", first, registries);
        write(data, "FrequencySecond", second, registries);

        return true;
    }

    private static boolean validProperty(String property) {
        return "FrequencyFirst".equals(property) || "FrequencySecond".equals(property);
    }

    private static boolean hasItems(CompoundTag data) {
        return data.contains("FrequencyFirst")
            || data.contains("FrequencySecond")
            || data.contains("FrequencyFirstStack")
            || data.contains("FrequencySecondStack");
    }

    private static CompoundTag payload(CompoundTag data) {
        // getCompound yields an empty compound for a missing key, so the chain works on tags that
        // lack these levels.
        return data.getCompound("Defaults")
            .getCompound("frequency")
            .getCompound("Payload");
    }
}
