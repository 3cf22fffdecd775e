/*
 * Wraps an optional NeoForge config value behind a Supplier. define asks the factory for a value
 * only when available is true, and get reads that value or else returns the fixed fallback.
 * Callers can therefore read the setting the same way whether or not it was ever defined.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import java.util.Objects;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * A NeoForge config setting that is only registered when available and
 * otherwise always yields its fallback value.
 */
public final class ConditionalSetting<T> implements Supplier<T> {
    private final @Nullable ModConfigSpec.ConfigValue<T> value;
    private final T fallback;

    private ConditionalSetting(@Nullable ModConfigSpec.ConfigValue<T> value, T fallback) {
        this.value = value;
        // The fallback is required even when a value exists, so the unregistered branch of get
        // never yields null.
        this.fallback = Objects.requireNonNull(fallback);
    }

    public static <T> ConditionalSetting<T> define(
            boolean available,
            T fallback,
            Supplier<? extends ModConfigSpec.ConfigValue<T>> factory
    ) {
        Objects.requireNonNull(factory);
        // When unavailable, the factory is never called, so nothing is defined on any builder; a
        // factory that returns null fails here instead.
        return new ConditionalSetting<>(available ? Objects.requireNonNull(factory.get()) : null, fallback);
    }

    public boolean isRegistered() {
        return value != null;
    }

    @Override
    public T get() {
        return value == null ? fallback : value.get();
    }
}
