/*
 * Maps keys to an absolute expiry tick computed from the caller's tick. It drops expired keys only
 * when expire is called, and keeps at most limit keys by evicting the soonest-expiring ones on
 * insert.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Small keyed expiry pool that evicts the earliest-expiring entries at capacity. The caller owns a monotonic clock. */
public final class ExpiringExclusions<K> {
    private final Map<K, Long> expires = new HashMap<>();
    private final int limit;

    public ExpiringExclusions(int limit) {
        if (limit < 1) throw new IllegalArgumentException("Positive exclusion limit required");
        this.limit = limit;
    }

    public void exclude(K key, long tick, long duration) {
        // Durations below 1 become 1, so a key added at tick 10 with duration 0 expires at 11 and
        // survives expire(10); excluding a key again replaces its expiry.
        expires.put(Objects.requireNonNull(key), tick + Math.max(1L, duration));
        while (expires.size() > limit)
            expires.remove(expires.entrySet().stream().min(Comparator.comparingLong(Map.Entry::getValue)).orElseThrow().getKey());
    }

    public boolean expire(long tick) {
        // A negative tick removes every entry; otherwise entries whose expiry is at or before tick
        // are removed. Returns whether anything was removed.
        return expires.entrySet().removeIf(entry -> tick < 0L || entry.getValue() <= tick);
    }

    public boolean contains(K key) { return expires.containsKey(key); }
    public void remove(K key) { expires.remove(key); }
    public void clear() { expires.clear(); }
}
