/*
 * Batches form a per-thread stack linked through parent: opening one pushes it and closing it pops
 * it. Use try-with-resources so that batches close in reverse order of opening.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stages control device notifications, keeping only the latest one per device.
 * Nested batches merge into their parent and run only when the outermost batch
 * closes.
 */
public final class ControlChangeBatch implements AutoCloseable {

    private static final ThreadLocal<ControlChangeBatch> CURRENT = new ThreadLocal<>();

    private final ControlChangeBatch parent;
    /**
     * Keyed by identity, so two equal but distinct device objects stage separate changes.
     */
    private final Map<Object, Runnable> changes = new IdentityHashMap<>();
    private boolean closed;

    private ControlChangeBatch() {
        // Opening a batch makes it the current one for this thread.
        this.parent = CURRENT.get();
        CURRENT.set(this);
    }

    public static ControlChangeBatch open() {
        return new ControlChangeBatch();
    }

    /**
     * A later change for the same device replaces any earlier staged one.
     * Outside a batch the change runs immediately.
     */
    public static void publish(Object device, Runnable change) {
        ControlChangeBatch batch = CURRENT.get();
        if (batch == null) {
            change.run();
        } else {
            batch.changes.put(device, change);
        }
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (closed) {
            return;
        }
        // An out-of-order close throws before any state changes, so the batch stays open and
        // current.
        if (CURRENT.get() != this) {
            throw new IllegalStateException("Control batches must close in nesting order");
        }
        closed = true;
        if (parent == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(parent);
        }

        // The thread-local was already popped, so at the outermost level a change that publishes
        // again runs at once instead of being staged. A child's entries overwrite the parent's for
        // the same device, because the child's are later.
        if (parent != null) {
            parent.changes.putAll(changes);
        } else {
            // IdentityHashMap iteration order is undefined; each device runs
            // only its latest staged change.
            for (Runnable change : changes.values()) {
                change.run();
            }
        }
        changes.clear();
    }
}
