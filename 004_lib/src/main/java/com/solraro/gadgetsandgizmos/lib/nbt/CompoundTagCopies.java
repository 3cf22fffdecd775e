/*
 * Builds deep copies of compound tags that leave out some top-level keys or take them from a
 * second tag, and compares two tags while ignoring a key set. Only top-level keys are filtered;
 * nested values are copied or compared whole.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class CompoundTagCopies {
    private CompoundTagCopies() {
    }

    public static CompoundTag copyExcept(CompoundTag source, Set<String> excluded) {
        var copy = new CompoundTag();
        // A null source gives an empty tag, and a null exclusion set copies every key.
        if (source == null) return copy;
        for (String key : source.getAllKeys()) {
            if (excluded != null && excluded.contains(key)) continue;
            Tag value = source.get(key);
            if (value != null) copy.put(key, value.copy());
        }
        return copy;
    }

    public static CompoundTag copyReplacing(CompoundTag source, CompoundTag values, Set<String> keys) {
        // The keys are stripped first and then filled from values, so a key absent from values
        // ends up absent, not kept from source.
        CompoundTag copy = copyExcept(source, keys);
        if (values == null || keys == null) return copy;
        for (String key : keys) {
            Tag value = values.get(key);
            if (value != null) copy.put(key, value.copy());
        }
        return copy;
    }

    /**
     * There are no null checks here, so all three arguments must be non-null. The second loop
     * catches keys that only right has.
     */
    public static boolean equalsExcept(CompoundTag left, CompoundTag right, Set<String> excluded) {
        for (String key : left.getAllKeys()) {
            if (excluded.contains(key)) continue;
            if (!Objects.equals(left.get(key), right.get(key))) return false;
        }
        for (String key : right.getAllKeys()) {
            if (!excluded.contains(key) && !left.contains(key)) return false;
        }
        return true;
    }
}
