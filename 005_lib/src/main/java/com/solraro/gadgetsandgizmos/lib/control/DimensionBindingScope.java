/*
 * Publishes a level's dimension id to code on the same thread for the length of a
 * try-with-resources block. Nested scopes must be closed in reverse order to restore correctly,
 * and current gives an empty string when no scope is open.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.level.Level;

/**
 * Per-thread scope holding the current level's dimension id; closing restores
 * the previously open scope.
 */
public final class DimensionBindingScope implements AutoCloseable {
    private static final ThreadLocal<String> DIMENSION = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so this captures the outer value before
     * it is overwritten.
     */
    private final String previous = DIMENSION.get();

    private DimensionBindingScope(Level level) {
        DIMENSION.set(level.dimension().location().toString());
    }

    public static DimensionBindingScope open(Level level) {
        return new DimensionBindingScope(level);
    }

    public static String current() {
        String value = DIMENSION.get();
        return value == null ? "" : value;
    }

    @Override
    public void close() {
        if (previous == null) DIMENSION.remove();
        else DIMENSION.set(previous);
    }
}
