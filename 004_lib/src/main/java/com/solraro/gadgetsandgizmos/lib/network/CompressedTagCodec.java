/*
 * Turns a CompoundTag into gzip-compressed NBT bytes and back, with size limits in both
 * directions. write and read put these bytes on a network buffer as a length-prefixed byte array.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Encodes large NBT trees as one bounded gzip payload. */
public final class CompressedTagCodec {
    /** Largest compressed size accepted. */
    public static final int MAX_COMPRESSED_BYTES = 16 * 1024 * 1024;

    /** Limit on the decompressed NBT size. */
    public static final long MAX_EXPANDED_BYTES = 128L * 1024L * 1024L;

    private CompressedTagCodec() {}

    public static byte[] encode(CompoundTag tag) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Compresses the entire tag in memory first, so the size check below runs before
            // anything is written to the buffer.
            NbtIo.writeCompressed(tag, output);
            byte[] bytes = output.toByteArray();
            if (bytes.length > MAX_COMPRESSED_BYTES) {
                throw new IllegalArgumentException("Compressed NBT exceeds the payload limit");
            }
            return bytes;
        } catch (IOException err) {
            throw new IllegalArgumentException("Cannot encode compressed NBT", err);
        }
    }

    public static CompoundTag decode(byte[] bytes) {
        // An empty array is rejected, as is one above the limit, before any decompression starts.
        if (bytes.length == 0 || bytes.length > MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Invalid compressed NBT size");
        }
        try {
            // The accounter stops reading once the expanded NBT would pass 128 MiB, so a small
            // compressed array cannot grow without bound.
            return NbtIo.readCompressed(
                    new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_EXPANDED_BYTES));
        } catch (IOException err) {
            throw new IllegalArgumentException("Cannot decode compressed NBT", err);
        }
    }

    public static void write(RegistryFriendlyByteBuf buf, CompoundTag tag) {
        // encode throws before anything is written, so a failed write leaves the buffer unchanged.
        buf.writeByteArray(encode(tag));
    }

    public static CompoundTag read(RegistryFriendlyByteBuf buf) {
        // The length is checked against the limit while reading, before the array is allocated.
        return decode(buf.readByteArray(MAX_COMPRESSED_BYTES));
    }
}
