package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Strips saved item stacks whose item this game doesn't have (a removed mod's items), so that
 * loading the rest of the data doesn't fail on them.
 */
public final class ItemStackNbtSanitizer {
    private ItemStackNbtSanitizer() {
    }

    /**
     * A copy of data without the unavailable item stacks at any depth: a stack in a list is left
     * out of the list, a stack under a key loses that key. A saved stack is a compound with a
     * string "id" and a "count" (or legacy "Count"); the given top-level tag itself is kept.
     */
    public static CompoundTag withoutUnavailableItems(CompoundTag data) {
        if (data == null) return null;
        CompoundTag copy = data.copy();
        strip(copy);
        return copy;
    }

    private static void strip(CompoundTag tag) {
        for (String key : java.util.List.copyOf(tag.getAllKeys())) {
            Tag value = tag.get(key);
            if (unavailable(value)) tag.remove(key);
            else strip(value);
        }
    }

    private static void strip(Tag value) {
        if (value instanceof CompoundTag compound) strip(compound);
        else if (value instanceof ListTag list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (unavailable(list.get(i))) list.remove(i);
                else strip(list.get(i));
            }
        }
    }

    private static boolean unavailable(Tag value) {
        if (!(value instanceof CompoundTag stack) || !stack.contains("id", Tag.TAG_STRING)
                || !stack.contains("count") && !stack.contains("Count")) return false;
        ResourceLocation id = ResourceLocation.tryParse(stack.getString("id"));
        return id == null || !BuiltInRegistries.ITEM.containsKey(id);
    }
}
