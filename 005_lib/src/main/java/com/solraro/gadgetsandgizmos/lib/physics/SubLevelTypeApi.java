/*
 * Merges the type ids from all registered classifiers into one set per sublevel body, computed on
 * the server and cached per body for the current game tick. Types returns an empty set for null,
 * removed or client-side bodies. Otherwise it reuses the cached set for the same tick, or runs
 * classifiers in registration order, skipping null results and null ids, and caches an immutable
 * copy. Any registration change clears the cache; all access is synchronized.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** Server-side sublevel classification, cached per body per game tick. */
public final class SubLevelTypeApi {

    private static final Map<ResourceLocation, Function<SubLevel, Collection<ResourceLocation>>> CLASSIFIERS = new LinkedHashMap<>();
    /**
     * Weak keys let bodies that are no longer referenced elsewhere drop out of the cache.
     */
    private static final Map<SubLevel, Sample> CACHE = new WeakHashMap<>();

    private SubLevelTypeApi() {
    }

    /** Register a classifier; ids must be unique. */
    public static synchronized void register(ResourceLocation id, Function<SubLevel, Collection<ResourceLocation>> classifier) {
        if (CLASSIFIERS.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(classifier)) != null)
            throw new IllegalStateException("Sublevel classifier already registered: " + id);
        // Cleared so a new classifier contributes even within the current tick.
        CACHE.clear();
    }

    public static synchronized void unregister(ResourceLocation id) {
        CLASSIFIERS.remove(id);
        CACHE.clear();
    }

    public static synchronized Set<ResourceLocation> types(SubLevel body) {
        if (body == null || body.isRemoved() || body.getLevel().isClientSide) return Set.of();
        var tick = body.getLevel().getGameTime();
        var cached = CACHE.get(body);
        // Within one tick, later changes to a classifier's answer are not seen.
        if (cached != null && cached.tick == tick) return cached.types;
        var types = new LinkedHashSet<ResourceLocation>();
        for (var classifier : CLASSIFIERS.values()) {
            var classified = classifier.apply(body);
            if (classified != null) classified.stream().filter(Objects::nonNull).forEach(types::add);
        }
        // Set.copyOf yields an unmodifiable set whose iteration order is not kept from the linked
        // set.
        var copy = Set.copyOf(types);
        CACHE.put(body, new Sample(tick, copy));
        return copy;
    }

    private record Sample(long tick, Set<ResourceLocation> types) {

    }

}
