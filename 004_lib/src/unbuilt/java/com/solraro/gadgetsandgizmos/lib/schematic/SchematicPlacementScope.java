/*
 * Per-thread nesting counter that marks schematic placement as in progress. enter() raises the
 * depth, close() restores it, and isActive() reports whether any scope is open on this thread.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

public final class SchematicPlacementScope implements AutoCloseable {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private final int prev;
    private boolean closed;

    private SchematicPlacementScope() {
        prev = DEPTH.get();
        DEPTH.set(prev + 1);
    }

    public static SchematicPlacementScope enter() {
        return new SchematicPlacementScope();
    }

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }

    @Override
    public void close() {
        // A second close is ignored, so the depth is never restored twice.
        if (closed) return;
        closed = true;
        if (prev == 0) DEPTH.remove();
        else DEPTH.set(prev);
    }
}
