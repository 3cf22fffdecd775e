/*
 * Tracks whether tutorial sandbox work is running through a static owner thread and nesting depth.
 * call claims ownership, runs the action and releases ownership only when the outermost call
 * returns. active also reports isolation that TutorialRuntimeBridge says another runtime holds.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.function.Supplier;

/** Marks work that runs inside the tutorial sandbox; only one thread may own it, and it may nest. */
public final class TutorialIsolation {
    private static Thread owner;
    private static int depth;

    private TutorialIsolation() {}

    public static boolean active() { return localActive() || TutorialRuntimeBridge.foreignIsolationActive(); }

    public static synchronized boolean localActive() { return depth > 0 && owner == Thread.currentThread(); }

    public static void run(Runnable action) { call(() -> { action.run(); return null; }); }

    public static <T> T call(Supplier<T> action) {
        synchronized (TutorialIsolation.class) {
            if (depth > 0 && owner != Thread.currentThread())
                throw new IllegalStateException("Tutorial sandbox is owned by another thread");
            owner = Thread.currentThread();
            depth++;
        }
        // The finally block unwinds depth even when the action throws, so a failed action does not
        // leave the sandbox owned.
        try { return action.get(); } finally { synchronized (TutorialIsolation.class) { if (--depth == 0) owner = null; } }
    }
}
