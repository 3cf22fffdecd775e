/*
 * Builds new compound tags from deep copies of existing entries, either skipping a set of keys or
 * replacing those keys from a second tag; a null source gives an empty tag.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class CompoundTagCopies {
    private CompoundTagCopies() {}

    public static CompoundTag copyExcept(CompoundTag src, Set<String> omitted) {
        CompoundTag res = new CompoundTag();
        if (src == null) return res;
        for (String key : src.getAllKeys()) {
            if (omitted != null && omitted.contains(key)) continue;
            Tag val = src.get(key);
            if (val != null) res.put(key, val.copy());
        }
        return res;
    }

    public static CompoundTag copyReplacing(CompoundTag src, CompoundTag replacements, Set<String> keys) {
        CompoundTag res = copyExcept(src, keys);
        // Keys missing from replacements are dropped rather than kept from src; e.g. keys {a}, src
        // a=1 and replacements without a give a result with no a.
        if (replacements == null || keys == null) return res;
        for (String key : keys) {
            Tag val = replacements.get(key);
            if (val != null) res.put(key, val.copy());
        }
        return res;
    }
}
