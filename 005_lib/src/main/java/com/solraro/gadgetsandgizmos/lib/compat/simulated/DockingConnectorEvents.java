/*
 * Global listener registries for docking connectors, keyed by owner id. One registry covers the
 * moment before undocking and the other covers occupancy changes. ConcurrentHashMap lets
 * registration and dispatch happen from any thread, and it rejects null owners or listeners.
 */
package com.solraro.gadgetsandgizmos.lib.compat.simulated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DockingConnectorEvents {
    private static final Map<ResourceLocation, Consumer<BlockEntity>> BEFORE_UNDOCK = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BiConsumer<BlockEntity, Boolean>> OCCUPANCY = new ConcurrentHashMap<>();

    private DockingConnectorEvents() {
    }

    public static void registerBeforeUndock(ResourceLocation owner, Consumer<BlockEntity> listener) {
        // putIfAbsent makes each owner register at most once per kind; a repeat registration
        // throws and the first listener stays.
        if (BEFORE_UNDOCK.putIfAbsent(owner, listener) != null) {
            throw new IllegalArgumentException("Duplicate docking listener: " + owner);
        }
    }

    public static void beforeUndock(BlockEntity connector) {
        // Listeners run in the map's iteration order, which is not defined, so they must not
        // depend on each other. An exception from one listener stops the rest.
        BEFORE_UNDOCK.values().forEach(listener -> listener.accept(connector));
    }

    public static void registerOccupancy(ResourceLocation owner, BiConsumer<BlockEntity, Boolean> listener) {
        if (OCCUPANCY.putIfAbsent(owner, listener) != null) {
            throw new IllegalArgumentException("Duplicate docking occupancy listener: " + owner);
        }
    }

    public static void occupancyChanged(BlockEntity connector, boolean occupied) {
        OCCUPANCY.values().forEach(listener -> listener.accept(connector, occupied));
    }
}
