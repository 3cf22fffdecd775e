/*
 * Marks, for each thread, that code is running inside schematic placement or preview. Nested
 * enter() calls are counted, so an inner scope does not end an outer one. Use it with
 * try-with-resources: the constructor raises the depth, and close restores the depth seen at
 * entry.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import net.minecraft.world.level.Level;

/**
 * Nestable, thread-local marker for the schematic placement/preview path.
 */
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

    public static boolean isClientPreview(Level level) {
        return level != null && level.isClientSide && isActive();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Leaving the outermost scope removes the thread-local entry instead of storing 0. A
        // second close does nothing because of closed.
        if (prev == 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(prev);
        }
    }
}
