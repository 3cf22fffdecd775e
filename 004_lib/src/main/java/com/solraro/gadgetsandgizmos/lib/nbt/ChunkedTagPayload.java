/*
 * Compresses a CompoundTag with NbtIo, splits the compressed bytes into byte-array chunks inside
 * an envelope tag, and reverses the process with size checks at every stage. encode and decode are
 * inverses: decode expects Version 1, a positive CompressedBytes total and a Chunks list of
 * compounds that each hold a Data array. Compressed size is capped at 16 MiB, which is at most 512
 * chunks of 32 KiB, and decompressed reading is accounted against a 128 MiB limit.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class ChunkedTagPayload {
    public static final int CHUNK_BYTES = 32 * 1024;
    public static final int MAX_COMPRESSED_BYTES = 16 * 1024 * 1024;
    private static final long MAX_DECOMPRESSED_BYTES = 128L * 1024 * 1024;

    private ChunkedTagPayload() {
    }

    public static CompoundTag encode(CompoundTag data) {
        byte[] compressed;
        try {
            var bytes = new ByteArrayOutputStream();
            NbtIo.writeCompressed(data, bytes);
            compressed = bytes.toByteArray();
        } catch (IOException err) {
            throw new IllegalArgumentException("Cannot encode chunked NBT", err);
        }
        // Empty output is rejected as well, matching decode's rule that CompressedBytes must be
        // positive.
        if (compressed.length == 0 || compressed.length > MAX_COMPRESSED_BYTES)
            throw new IllegalArgumentException("Compressed NBT exceeds the payload limit");

        var envelope = new CompoundTag();
        envelope.putInt("Version", 1);
        envelope.putInt("CompressedBytes", compressed.length);
        var chunks = new ListTag();
        // Example: 70,000 compressed bytes give chunks of 32768, 32768 and 4464 bytes.
        for (int i = 0; i < compressed.length; i += CHUNK_BYTES) {
            var chunk = new CompoundTag();
            chunk.putByteArray("Data", Arrays.copyOfRange(compressed, i,
                    Math.min(compressed.length, i + CHUNK_BYTES)));
            chunks.add(chunk);
        }
        envelope.put("Chunks", chunks);
        return envelope;
    }

    public static CompoundTag decode(CompoundTag envelope) {
        if (envelope.getInt("Version") != 1)
            throw new IllegalArgumentException("Unsupported chunked NBT version");
        int expected = envelope.getInt("CompressedBytes");
        var chunks = envelope.getList("Chunks", Tag.TAG_COMPOUND);
        // Missing keys read back as 0 or an empty list, so an envelope without them fails here; 16
        // MiB / 32 KiB allows at most 512 chunks.
        if (expected <= 0 || expected > MAX_COMPRESSED_BYTES || chunks.isEmpty()
                || chunks.size() > MAX_COMPRESSED_BYTES / CHUNK_BYTES)
            throw new IllegalArgumentException("Invalid chunked NBT size");

        var compressed = new ByteArrayOutputStream(expected);
        for (Tag rawChunk : chunks) {
            byte[] bytes = ((CompoundTag) rawChunk).getByteArray("Data");
            // The last test stops the running total from ever passing the declared size, whatever
            // the chunks claim.
            if (bytes.length == 0 || bytes.length > CHUNK_BYTES
                    || bytes.length > expected - compressed.size())
                throw new IllegalArgumentException("Invalid chunked NBT segment");
            compressed.writeBytes(bytes);
        }
        // Only a shortfall can reach this check, because overruns were already rejected for each
        // segment.
        if (compressed.size() != expected)
            throw new IllegalArgumentException("Incomplete chunked NBT");
        try {
            // The NbtAccounter bounds how many bytes the decompressed tag tree may account for
            // while it is read.
            return NbtIo.readCompressed(new ByteArrayInputStream(compressed.toByteArray()),
                    NbtAccounter.create(MAX_DECOMPRESSED_BYTES));
        } catch (IOException err) {
            throw new IllegalArgumentException("Cannot decode chunked NBT", err);
        }
    }
}
