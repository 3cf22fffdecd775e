/*
 * Pairs a resource id with a service's class; the compact constructor rejects either being null.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.resources.ResourceLocation;

/** Typed key identifying a graph service. */
public record GraphServiceKey<T>(ResourceLocation id, Class<T> type) {
    public GraphServiceKey {
        if (id == null || type == null)
            throw new IllegalArgumentException("A graph service key requires an id and type");
    }
}
