/*
 * Reassembles one chunked byte stream at a time. Chunks must arrive in order, and any invalid or
 * out-of-sequence chunk discards the partial data and throws. receive returns null until the last
 * chunk arrives, then returns the completed array and resets.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.UUID;

/** Bounded buffer that rejects interleaved or invalid transfer streams. */
public final class PayloadTransferBuffer {
    public static final int CHUNK_BYTES = 24 * 1024;

    public static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * 60 seconds in nanoseconds, compared against the caller's clock.
     */
    public static final long TIMEOUT_NANOS = 60_000_000_000L;

    private UUID transferId;
    private byte[] bytes;
    private int offset;
    private long lastReceive;

    public byte[] receive(UUID id, int total, int start, byte[] data, long now) {
        // Written as start > total - data.length so the check cannot overflow. With total 100, a
        // 30-byte chunk at start 80 is rejected because 80 > 70.
        if (total <= 0 || total > MAX_BYTES || start < 0 || data.length == 0
                || data.length > CHUNK_BYTES || start > total - data.length) {
            clear();
            throw new IllegalArgumentException("Invalid payload chunk");
        }
        // A transfer idle for more than the timeout is discarded, so a fresh transfer starting at
        // offset 0 is accepted.
        if (bytes != null && now - lastReceive > TIMEOUT_NANOS) clear();
        // A chunk at offset 0 while another transfer is still open is treated as interleaving and
        // rejected.
        if (start == 0) {
            if (bytes != null) {
                clear();
                throw new IllegalArgumentException("Overlapping payload transfers");
            }
            transferId = id;
            bytes = new byte[total];
        }
        // Each chunk must belong to the open transfer, give the same total and begin exactly where
        // the previous chunk ended.
        if (bytes == null || !id.equals(transferId) || bytes.length != total || offset != start) {
            clear();
            throw new IllegalArgumentException("Out of order payload chunk");
        }
        System.arraycopy(data, 0, bytes, start, data.length);
        offset += data.length;
        lastReceive = now;
        if (offset != total) return null;

        byte[] res = bytes;
        clear();
        return res;
    }

    public void clear() {
        transferId = null;
        bytes = null;
        offset = 0;
    }
}
