/*
 * Keeps a registry of active-state suppliers keyed by resource id and answers whether any of them,
 * or the editor check, reports active right now. Writes are synchronized and publish an immutable
 * copy into a volatile list. Because of that, isReserved reads without locking and sees either the
 * whole old set or the whole new set.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;

/// Shared ownership barrier for client features that temporarily replace the
/// real screen camera. The view is reserved while Axiom's editor or any
/// registered owner reports itself active.
public final class ClientViewOwnership {

    private static final Map<ResourceLocation, BooleanSupplier> OWNERS = new LinkedHashMap<>();
    private static volatile List<BooleanSupplier> snapshot = List.of();

    private ClientViewOwnership() {
    }

    public static synchronized void register(
            final ResourceLocation id,
            final BooleanSupplier active) {

        Objects.requireNonNull(id);
        Objects.requireNonNull(active);

        // A second registration under the same id is rejected, and the first supplier stays in
        // place.
        if (OWNERS.putIfAbsent(id, active) != null) {
            throw new IllegalArgumentException("Duplicate view owner " + id);
        }
        snapshot = List.copyOf(OWNERS.values());
    }

    public static synchronized void unregister(final ResourceLocation id) {
        OWNERS.remove(id);
        snapshot = List.copyOf(OWNERS.values());
    }

    public static boolean isReserved() {
        if (AxiomEditorCompat.isActive()) {
            return true;
        }

        // Suppliers are asked in registration order, and the loop stops at the first true.
        for (final var active : snapshot) {
            if (active.getAsBoolean()) {
                return true;
            }
        }

        return false;
    }
}
