/*
 * Holds one int that sample refreshes from the supplier once the interval has passed or the source
 * differs by equals; invalidate forces a refresh on the next call.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;
import java.util.function.IntSupplier;

/**
 * Caches an int value, resampling it at most once per interval unless the source changes.
 */
public final class GuiStateCache {
    private Object source;
    private long next = Long.MIN_VALUE;
    private int value;

    public int sample(long now, long intervalMillis, Object source, IntSupplier supplier) {
        if (now >= next || !Objects.equals(this.source, source)) {
            value = supplier.getAsInt();
            this.source = source;
            // A zero or negative interval is raised to 1 ms.
            next = now + Math.max(1L, intervalMillis);
        }
        return value;
    }

    public void invalidate() { next = Long.MIN_VALUE; }
}
