/*
 * Tracks, per thread, how deeply hologram rendering is nested, so other code can ask isActive().
 * Each scope restores the depth it saw on entry, and closing the outermost scope clears the
 * thread-local value.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

public final class HologramRenderScope implements AutoCloseable {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private final int prev;
    private boolean closed;

    private HologramRenderScope(int prev) {
        this.prev = prev;
    }

    public static HologramRenderScope enter() {
        int prev = DEPTH.get();
        DEPTH.set(prev + 1);
        return new HologramRenderScope(prev);
    }

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Closing twice does nothing. The outermost scope removes the value instead of storing 0.
        if (prev == 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(prev);
        }
    }
}
