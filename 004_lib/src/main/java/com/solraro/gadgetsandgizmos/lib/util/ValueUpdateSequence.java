/*
 * Accepts an update only when it steps its stream by exactly one from the stored position, then
 * advances that position.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Objects;
import java.util.UUID;

/** Accepts only the next update in a stream identified by its own sender sequence. */
public final class ValueUpdateSequence {
    private UUID streamId;
    private long sequence;

    public boolean accept(UUID streamId, long base, long next, boolean full) {
        Objects.requireNonNull(streamId, "streamId");
        if (base < 0 || next <= base || next != base + 1) return false;
        if (full) {
            // A full update may open a new stream at any number but must move forward on the
            // current one; after reset only a full update passes.
            if (streamId.equals(this.streamId) && next <= sequence) return false;
        } else if (!streamId.equals(this.streamId) || base != sequence) {
            return false;
        }
        this.streamId = streamId;
        sequence = next;
        return true;
    }

    public void reset() {
        streamId = null;
        sequence = 0L;
    }
}
