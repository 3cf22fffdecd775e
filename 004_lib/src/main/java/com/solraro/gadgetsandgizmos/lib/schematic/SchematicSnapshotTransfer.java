/*
 * Reassembles one snapshot request from its Segments. It rebuilds each block's chunked envelope
 * and decodes it as soon as all chunks have arrived. It becomes complete only when the terminator
 * arrives after every requested position has a snapshot. Any unexpected segment throws, so callers
 * see either the full results or an exception.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import com.solraro.gadgetsandgizmos.lib.nbt.ChunkedTagPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class SchematicSnapshotTransfer {
    private final UUID id;
    private final Set<BlockPos> positions;
    private final Map<BlockPos, CompoundTag> envelopes = new LinkedHashMap<>();
    private final Map<BlockPos, CompoundTag> snapshots = new LinkedHashMap<>();
    private int bytes;
    private boolean complete;

    public SchematicSnapshotTransfer(UUID id, List<BlockPos> positions) {
        this.id = id;
        this.positions = Set.copyOf(positions);
        // Duplicates are caught because the set shrinks, e.g. [A, A] gives a set of 1 against a
        // list of 2.
        if (this.positions.isEmpty() || this.positions.size() != positions.size()
                || positions.size() > SchematicSnapshotPackets.MAX_BLOCKS) {
            throw new IllegalArgumentException("Invalid schematic snapshot selection");
        }
    }

    public void accept(SchematicSnapshotPackets.Segment segment) {
        // A failure terminator from the sender is also rejected, as is any segment arriving after
        // completion.
        if (complete || !id.equals(segment.id()) || !segment.success()) {
            throw new IllegalArgumentException("Invalid schematic snapshot response");
        }
        if (segment.idx() == -1) {
            // The terminator must be empty and must come after every position has been decoded.
            if (segment.size() != 0 || segment.bytes().length != 0 || snapshots.size() != positions.size()) {
                throw new IllegalArgumentException("Incomplete schematic snapshots");
            }
            complete = true;
            return;
        }

        // Rejects unrequested or already-decoded positions, a total size outside 1..16777216, and
        // chunk lengths outside 1..32768.
        if (!positions.contains(segment.pos()) || snapshots.containsKey(segment.pos())
                || segment.idx() < 0 || segment.size() <= 0
                || segment.size() > 16777216
                || segment.bytes().length == 0 || segment.bytes().length > 32768) {
            throw new IllegalArgumentException("Invalid schematic snapshot segment");
        }

        bytes += segment.bytes().length;
        if (bytes > SchematicSnapshotPackets.MAX_TRANSFER_BYTES) {
            throw new IllegalArgumentException("Schematic transfer exceeds its limit");
        }

        // The first segment for a position creates its envelope with that position's advertised
        // size. Later segments must report the same size.
        CompoundTag envelope = envelopes.computeIfAbsent(segment.pos(), ignored -> {
            CompoundTag res = new CompoundTag();
            res.putInt("Version", 1);
            res.putInt("CompressedBytes", segment.size());
            res.put("Chunks", new ListTag());
            return res;
        });
        ListTag chunks = (ListTag) envelope.get("Chunks");
        // idx must equal the number of chunks already stored, so chunks arrive 0, 1, 2 with no gap
        // or repeat.
        if (envelope.getInt("CompressedBytes") != segment.size() || chunks.size() != segment.idx()) {
            throw new IllegalArgumentException("Out-of-order schematic snapshot segment");
        }

        CompoundTag chunk = new CompoundTag();
        // The array is cloned, so later changes to the packet's array cannot affect the stored
        // chunk.
        chunk.putByteArray("Data", segment.bytes().clone());
        chunks.add(chunk);
        // Number of segments needed to carry the whole compressed payload
        int count = (segment.size() + 32768 - 1) / 32768;
        // For example, a size of 70000 needs (70000 + 32767) / 32768 = 3 chunks, so decoding
        // happens once idx 2 arrives.
        if (chunks.size() == count) {
            snapshots.put(segment.pos(), ChunkedTagPayload.decode(envelope));
            // Once decoded, the position is in snapshots, which blocks any further segments for
            // it.
            envelopes.remove(segment.pos());
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public Map<BlockPos, CompoundTag> snapshots() {
        if (!complete) throw new IllegalStateException("Schematic snapshots are incomplete");
        return Map.copyOf(snapshots);
    }
}
