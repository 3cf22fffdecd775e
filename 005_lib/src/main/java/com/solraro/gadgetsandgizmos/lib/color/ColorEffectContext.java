/*
 * Keeps a per-thread current preset and time. push installs a new snapshot and returns a Scope
 * whose close puts back the one it replaced, so nested pushes must be closed in reverse order, as
 * try-with-resources does.
 */
package com.solraro.gadgetsandgizmos.lib.color;

/** Thread-local color effect context. */
public final class ColorEffectContext {
    private static final ThreadLocal<Snapshot> CURRENT = new ThreadLocal<>();

    private ColorEffectContext() {
    }

    public static Snapshot current() {
        return CURRENT.get();
    }

    public static Scope push(ColorEffectPreset preset, double time) {
        Snapshot previous = CURRENT.get();
        CURRENT.set(new Snapshot(preset, time));
        return new Scope(previous);
    }

    public interface Carrier {
        Snapshot colorEffectSnapshot();
    }

    public record Snapshot(ColorEffectPreset preset, double time) {
    }

    public static final class Scope implements AutoCloseable {
        private final Snapshot previous;

        private Scope(Snapshot previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // With no previous snapshot, the entry is removed rather than set to null.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
