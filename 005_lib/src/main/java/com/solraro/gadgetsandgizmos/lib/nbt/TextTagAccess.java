/*
 * Stores text under a key so the NBT string limit is never exceeded, and reads back any of the
 * three forms: a plain string, a list of chunks, or a byte array of two-byte chars like those
 * CompressedTagCodec writes.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Stores text that exceeds the NBT string limit as a list of chunks. */
public final class TextTagAccess {
    private TextTagAccess() {}

    public static void put(CompoundTag tag, String key, String raw) {
        // Null is stored as an empty string.
        var value = raw == null ? "" : raw;
        int bytes = 0;
        // Counts modified UTF-8 bytes (char 0 as 2) and stops early once past 65,535.
        for (int index = 0; index < value.length() && bytes <= 65_535; index++) {
            char character = value.charAt(index);
            bytes += character >= 1 && character <= 0x7F ? 1 : character <= 0x7FF ? 2 : 3;
        }
        if (bytes <= 65_535) {
            tag.putString(key, value);
            return;
        }
        var chunks = new ListTag();
        // 16,384-char chunks are at most 49,152 bytes each, so every chunk fits. A chunk may split
        // a surrogate pair, which joining restores.
        for (int offset = 0; offset < value.length(); offset += 16_384)
            chunks.add(StringTag.valueOf(value.substring(offset, Math.min(value.length(), offset + 16_384))));
        tag.put(key, chunks);
    }

    public static String get(CompoundTag tag, String key) {
        if (tag.contains(key, Tag.TAG_LIST)) {
            var chunks = tag.getList(key, Tag.TAG_STRING);
            var text = new StringBuilder();
            for (int index = 0; index < chunks.size(); index++) text.append(chunks.getString(index));
            return text.toString();
        }
        // The byte-array form holds big-endian chars, two bytes each; an odd length throws.
        if (!tag.contains(key, Tag.TAG_BYTE_ARRAY)) return tag.getString(key);
        var bytes = tag.getByteArray(key);
        if ((bytes.length & 1) != 0) throw new IllegalArgumentException("Invalid encoded text length");
        var characters = new char[bytes.length / 2];
        for (int index = 0; index < characters.length; index++)
            characters[index] = (char) (((bytes[index * 2] & 0xFF) << 8) | (bytes[index * 2 + 1] & 0xFF));
        return new String(characters);
    }

    public static boolean contains(CompoundTag tag, String key) {
        // True for any of the three forms get can read.
        return tag.contains(key, Tag.TAG_STRING) || tag.contains(key, Tag.TAG_BYTE_ARRAY) || tag.contains(key, Tag.TAG_LIST);
    }
}
