/*
 * Keeps one shared node registry and one shared runtime registry, plus per-namespace registries
 * that are created lazily and built over the shared ones.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.HashMap;
import java.util.Map;

/// Entry point for mods that contribute graph definitions and backend runtimes.
public final class GraphApi {
    private static final GraphNodeRegistry NODES = new GraphNodeRegistry();
    private static final GraphRuntimeRegistry RUNTIMES = new GraphRuntimeRegistry();
    /**
     * Plain HashMaps, guarded only because the two owner methods below are synchronized.
     */
    private static final Map<String, GraphNodeRegistry> OWNED_NODES = new HashMap<>();
    private static final Map<String, GraphRuntimeRegistry> OWNED_RUNTIMES = new HashMap<>();

    private GraphApi() {}

    public static GraphNodeRegistry nodes() {
        return NODES;
    }

    public static GraphRuntimeRegistry runtimes() {
        return RUNTIMES;
    }

    /// Returns the node registry owned by one mod namespace, created on first use over the shared registry.
    public static synchronized GraphNodeRegistry nodes(String owner) {
        validateOwner(owner);
        // Repeated calls with the same owner return the same registry instance.
        return OWNED_NODES.computeIfAbsent(owner, ignored -> new GraphNodeRegistry(NODES));
    }

    /// Returns the runtime registry owned by one mod namespace, created on first use over the shared registry.
    public static synchronized GraphRuntimeRegistry runtimes(String owner) {
        validateOwner(owner);
        return OWNED_RUNTIMES.computeIfAbsent(owner, ignored -> new GraphRuntimeRegistry(RUNTIMES));
    }

    private static void validateOwner(String owner) {
        // The owner must be non-empty and use only lowercase letters, digits, underscore, dot or
        // hyphen: "my_mod" passes, while "MyMod" or "" throws.
        if (owner == null || !owner.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("A mod namespace is required");
        }
    }
}
