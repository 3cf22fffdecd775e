/*
 * Holds the single provider of wireless signal links for the process. Until register() is called,
 * every create() returns a shared no-op link that reports itself as unregistered and gives a zero
 * signal. After registration, links come from the registered factory, while links created earlier
 * keep the no-op behaviour.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Optional supplier installed by a compatibility module. */
public final class WirelessSignals {
    @FunctionalInterface
    public interface Factory {
        WirelessSignalLink create(boolean receiving, BooleanSupplier active, Supplier<BlockPos> position, IntConsumer receive);
    }

    private static final WirelessSignalLink UNAVAILABLE = new WirelessSignalLink() {
        @Override public void refresh(Level level, FrequencyBinding binding) { }
        @Override public void unregister() { }
        @Override public boolean registered() { return false; }
        @Override public int signal(Level level) { return 0; }
        @Override public void transmit(int signal) { }
        @Override public void update() { }
    };

    /**
     * Volatile so that a registration made on one thread is seen by create() on other threads.
     */
    private static volatile Factory factory =
            (receiving, active, position, receive) -> UNAVAILABLE;
    private static volatile ResourceLocation owner;

    private WirelessSignals() { }

    public static boolean isAvailable() { return owner != null; }

    /**
     * Synchronized so that two providers can't both pass the owner check; a second registration
     * throws and names the first owner.
     */
    public static synchronized void register(ResourceLocation id, Factory provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "factory");
        if (owner != null) {
            throw new IllegalStateException("Wireless signals are already supplied by " + owner);
        }
        owner = id;
        factory = provider;
    }

    public static WirelessSignalLink create(boolean receiving, BooleanSupplier active,
            Supplier<BlockPos> position, IntConsumer receive) {
        // Null arguments fail here, before they reach the provider.
        return factory.create(receiving, Objects.requireNonNull(active),
                Objects.requireNonNull(position), Objects.requireNonNull(receive));
    }
}
