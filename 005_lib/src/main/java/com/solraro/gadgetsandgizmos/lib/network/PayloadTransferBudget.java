/*
 * Keeps a running total of bytes reserved by pending transfers against a fixed limit, allowing one
 * reservation per key. A caller reserves before sending and releases when done, and the total
 * always equals the sum of the pending sizes.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Limits payload transfers by the total reserved bytes, allowing one pending transfer per key.
 */
public final class PayloadTransferBudget<K> {
    private final long limit;
    private final Map<K, Integer> pending = new HashMap<>();
    private long bytes;

    public PayloadTransferBudget(long limit) {
        if (limit < 1) throw new IllegalArgumentException("A positive transfer budget is required");
        this.limit = limit;
    }

    public boolean ready(K key) {
        // This only checks that the total is below the limit, so it can be true while a given size
        // still would not fit.
        return !pending.containsKey(key) && bytes < limit;
    }

    public boolean canReserve(K key, int size) {
        // Comparing with limit - size avoids overflowing bytes + size. With limit 100 and 60 bytes
        // held, a size of 40 fits and 41 does not.
        return size >= 0 && size <= limit && !pending.containsKey(key) && bytes <= limit - size;
    }

    public boolean reserve(K key, int size) {
        Objects.requireNonNull(key, "key");
        if (!canReserve(key, size)) return false;
        pending.put(key, size);
        bytes += size;
        return true;
    }

    public void release(K key) {
        var size = pending.remove(key);
        // An unknown key is a no-op, so releasing twice subtracts only once.
        if (size != null) bytes -= size;
    }

    public long bytes() {
        return bytes;
    }

    public int pending() {
        return pending.size();
    }

    public void clear() {
        pending.clear();
        bytes = 0;
    }
}
