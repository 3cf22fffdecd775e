/*
 * Maps block registry ids to their discovery kind, one kind per block, and allows lookup from any
 * thread.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ControllerDiscoveryRegistry {
    private static final Map<ResourceLocation, ControllerDiscoveryKind> KINDS =
            new ConcurrentHashMap<>();

    private ControllerDiscoveryRegistry() {
    }

    public static void register(ResourceLocation block, ControllerDiscoveryKind kind) {
        Objects.requireNonNull(block);
        Objects.requireNonNull(kind);
        // putIfAbsent makes the duplicate check atomic, so the first registration wins and a
        // second one for the same block throws.
        if (KINDS.putIfAbsent(block, kind) != null)
            throw new IllegalArgumentException("Discovery kind already registered: " + block);
    }

    @Nullable
    public static ControllerDiscoveryKind kind(ResourceLocation block) {
        // Returns null for blocks that never registered a kind.
        return KINDS.get(block);
    }
}
