/*
 * Converts between maps of UUIDs to strings and compound tags whose keys are UUID text and whose
 * values are strings. Reading skips keys that do not parse as UUIDs and keeps the tag's key order
 * in a LinkedHashMap.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class UuidStringTags {
    private UuidStringTags() {
    }

    public static CompoundTag write(Map<UUID, String> values) {
        var tag = new CompoundTag();
        // UUID.toString gives the form that UUID.fromString parses back in read.
        values.forEach((id, value) -> tag.putString(id.toString(), value));
        return tag;
    }

    public static Map<UUID, String> read(CompoundTag tag) {
        var result = new LinkedHashMap<UUID, String>();
        for (String key : tag.getAllKeys()) {
            try {
                result.put(UUID.fromString(key), tag.getString(key));
            } catch (IllegalArgumentException ignored) {
                // keys that are not UUIDs are skipped
            }
        }
        return result;
    }
}
