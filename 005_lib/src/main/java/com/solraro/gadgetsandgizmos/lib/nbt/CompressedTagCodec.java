/*
 * Writes NBT as compressed bytes and reads it back, even when strings exceed the NBT writer's
 * modified UTF-8 limit. Encoding copies the tree, swaps each too-long string, or each string list
 * holding one, for UTF-16 byte arrays, and records their paths as key or index steps. Only then is
 * the data wrapped in an envelope with those paths behind a fixed header; otherwise it is plain
 * compressed NBT. Decoding checks for the header, then walks each recorded path to turn the byte
 * arrays back into strings.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Compresses persisted NBT while encoding only the strings rejected by NBT writing. */
public final class CompressedTagCodec {
    /**
     * Bytes that mark an enveloped document; plain documents carry no header.
     */
    private static final byte[] HEADER = {'G', 'G', 'N', 'B', 'T', 1, 0, 0};

    private CompressedTagCodec() {}

    public static byte[] encode(CompoundTag tag) throws IOException {
        var paths = new ListTag();
        // The depth counter starts at 0 for the root compound, and the path list starts empty.
        var data = (CompoundTag) prepare(tag, new ListTag(), paths, 0);
        var bytes = new ByteArrayOutputStream();
        if (!paths.isEmpty()) {
            bytes.write(HEADER);
            // Wrap the data together with the paths of the encoded strings.
            var envelope = new CompoundTag();
            envelope.put("Data", data);
            envelope.put("TextPaths", paths);
            data = envelope;
        }
        try {
            // Runtime failures from the writer become IOException, so callers handle one exception
            // type.
            NbtIo.writeCompressed(data, bytes);
        } catch (RuntimeException exception) {
            throw new IOException("Cannot encode compressed document", exception);
        }
        return bytes.toByteArray();
    }

    public static CompoundTag decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("Missing compressed document");
        // Without a full match the bytes are read as plain compressed NBT from offset 0.
        boolean enveloped = bytes.length >= HEADER.length
                && Arrays.equals(HEADER, Arrays.copyOf(bytes, HEADER.length));
        int offset = enveloped ? HEADER.length : 0;
        try {
            var input = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
            var decoded = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            if (!enveloped) return decoded;
            if (!decoded.contains("Data", Tag.TAG_COMPOUND) || !decoded.contains("TextPaths", Tag.TAG_LIST))
                throw new IOException("Invalid compressed document envelope");
            var data = decoded.getCompound("Data");
            // Each path entry restores one string or string list in the decoded data.
            for (var entry : decoded.getList("TextPaths", Tag.TAG_COMPOUND))
                restore(data, (CompoundTag) entry);
            return data;
        } catch (RuntimeException exception) {
            throw new IOException("Cannot decode compressed document", exception);
        }
    }

    private static Tag prepare(Tag tag, ListTag path, ListTag paths, int containerDepth) throws IOException {
        // Deeper trees are rejected before writing.
        if (containerDepth > 500)
            throw new IOException("Document nesting exceeds the supported NBT depth");
        if (tag instanceof StringTag text && longText(text.getAsString())) {
            remember(paths, path, false);
            return encodedText(text.getAsString());
        }
        if (tag instanceof CompoundTag compound) {
            var copy = new CompoundTag();
            for (var key : compound.getAllKeys()) {
                // Keys cannot be swapped for byte arrays, so a too-long key fails the whole
                // encode.
                if (longText(key)) throw new IOException("NBT key exceeds the modified UTF limit");
                var keyPath = new CompoundTag();
                keyPath.putString("Key", key);
                // The path is one shared list pushed and popped around each child; remember stores
                // a copy.
                path.add(keyPath);
                copy.put(key, prepare(compound.get(key), path, paths, containerDepth + 1));
                path.removeLast();
            }
            return copy;
        }
        if (tag instanceof ListTag list) {
            var copy = new ListTag();
            // A ListTag holds only one element type, so one long entry forces the whole list into
            // byte arrays.
            if (list.getElementType() == Tag.TAG_STRING && list.stream().anyMatch(entry -> longText(entry.getAsString()))) {
                remember(paths, path, true);
                for (var original : list) copy.add(encodedText(original.getAsString()));
            } else {
                for (int index = 0; index < list.size(); index++) {
                    var indexTag = new CompoundTag();
                    indexTag.putInt("Index", index);
                    path.add(indexTag);
                    copy.add(prepare(list.get(index), path, paths, containerDepth + 1));
                    path.removeLast();
                }
            }
            return copy;
        }
        return tag.copy();
    }

    private static boolean longText(String text) {
        // At most 3 bytes per char means 21,845 chars stay within 65,535 bytes. Longer text is
        // counted with char 0 as 2 bytes, stopping once past the limit.
        if (text.length() <= 21845) return false;
        int encoded = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            encoded += character >= 1 && character <= 0x7F ? 1 : character <= 0x7FF ? 2 : 3;
            if (encoded > 0xFFFF) return true;
        }
        return false;
    }

    private static ByteArrayTag encodedText(String text) {
        // Each char becomes two big-endian bytes; multiplyExact throws rather than wrap on huge
        // strings.
        var encoded = new byte[Math.multiplyExact(text.length(), 2)];
        for (int index = 0; index < text.length(); index++) {
            encoded[index * 2] = (byte) (text.charAt(index) >>> 8);
            encoded[index * 2 + 1] = (byte) text.charAt(index);
        }
        return new ByteArrayTag(encoded);
    }

    private static StringTag decodedText(Tag tag) throws IOException {
        if (!(tag instanceof ByteArrayTag bytes)) throw new IOException("Missing encoded document text");
        var value = bytes.getAsByteArray();
        // An odd length cannot be whole chars.
        if ((value.length & 1) != 0) throw new IOException("Invalid encoded document text length");
        var characters = new char[value.length / 2];
        for (int index = 0; index < characters.length; index++)
            characters[index] = (char) (((value[index * 2] & 0xFF) << 8) | (value[index * 2 + 1] & 0xFF));
        return StringTag.valueOf(new String(characters));
    }

    private static void remember(ListTag paths, ListTag path, boolean list) {
        var entry = new CompoundTag();
        entry.put("Path", path.copy());
        entry.putBoolean("List", list);
        paths.add(entry);
    }

    private static void restore(CompoundTag root, CompoundTag entry) throws IOException {
        var path = entry.getList("Path", Tag.TAG_COMPOUND);
        if (path.isEmpty()) throw new IOException("Missing encoded text path");
        Tag parent = root;
        // Steps before the last descend into the tree; the last step replaces the byte-array value
        // in its parent.
        for (int depth = 0; depth < path.size(); depth++) {
            var element = path.getCompound(depth);
            // A step with a string "Key" addresses a compound; otherwise it needs an in-range
            // "Index" into a list.
            boolean keyed = element.contains("Key", Tag.TAG_STRING);
            Tag next;
            if (keyed && parent instanceof CompoundTag compound) {
                next = compound.get(element.getString("Key"));
            } else if (!keyed && parent instanceof ListTag list && element.contains("Index", Tag.TAG_INT)
                    && element.getInt("Index") >= 0 && element.getInt("Index") < list.size()) {
                next = list.get(element.getInt("Index"));
            } else {
                throw new IOException("Invalid encoded text path");
            }
            if (depth < path.size() - 1) {
                parent = next;
                continue;
            }
            Tag decoded;
            // The List flag tells whether the target is one byte array or a list of them.
            if (entry.getBoolean("List")) {
                if (!(next instanceof ListTag list) || list.getElementType() != Tag.TAG_BYTE_ARRAY)
                    throw new IOException("Invalid encoded text list");
                var strings = new ListTag();
                for (var encoded : list) strings.add(decodedText(encoded));
                decoded = strings;
            } else {
                decoded = decodedText(next);
            }
            if (keyed) ((CompoundTag) parent).put(element.getString("Key"), decoded);
            else ((ListTag) parent).set(element.getInt("Index"), decoded);
        }
    }
}
