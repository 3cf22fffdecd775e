/*
 * Tracks the last published document and turns each new one into an Update. The first update after
 * construction or reset is a full copy, and later ones are deltas from the held state. Each update
 * carries the stream id and base and sequence numbers that differ by one, so a receiver can detect
 * gaps. reset starts a new random stream at sequence 0.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Publisher-side helper for ordered full/delta CompoundTag synchronization. */
public final class CompoundTagPublication {
    private CompoundTag document;
    private UUID streamId = UUID.randomUUID();
    private long sequence;

    public Update publish(CompoundTag next) {
        return publish(next, false);
    }

    /**
     * Publishes the next document. With acknowledge set, an update is produced even when the
     * document has not changed.
     */
    public Update publish(CompoundTag next, boolean acknowledge) {
        boolean full = document == null;
        // An unchanged document yields null unless an acknowledgement is requested, which then
        // sends an empty delta.
        if (!full && !acknowledge && document.equals(next)) return null;

        var patch = full ? next.copy() : CompoundTagDelta.between(document, next);
        // base is the counter before the increment: the first update has base 0 and sequence 1.
        long base = sequence++;
        // Applying the patch, rather than copying next, keeps the held document in step with a
        // replica that applies the same patch.
        if (full) document = next.copy();
        else CompoundTagDelta.apply(document, patch);
        return new Update(streamId, base, sequence, full, patch);
    }

    public void reset() {
        document = null;
        sequence = 0;
        streamId = UUID.randomUUID();
    }

    public record Update(UUID streamId, long base, long sequence, boolean full, CompoundTag patch) {
        public Update {
            // The compact constructor copies the patch so the record does not share the caller's
            // tag, and toTag copies it again.
            patch = patch.copy();
        }

        public CompoundTag toTag() {
            var result = new CompoundTag();
            result.putUUID("Stream", streamId);
            result.putLong("Base", base);
            result.putLong("Sequence", sequence);
            result.putBoolean("Full", full);
            result.put("Patch", patch.copy());
            return result;
        }

        public static Update fromTag(CompoundTag data) {
            return new Update(data.getUUID("Stream"), data.getLong("Base"), data.getLong("Sequence"),
                    data.getBoolean("Full"), data.getCompound("Patch"));
        }
    }
}
