/*
 * Backend runtimes that graph nodes can run on, keyed by id. A registry built over a parent sees
 * the parent's runtimes as well as its own; an id can be registered only once across both.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class GraphRuntimeRegistry {
    private final GraphRuntimeRegistry parent;
    private final Map<String, Object> runtimes = new LinkedHashMap<>();

    public GraphRuntimeRegistry() {
        this(null);
    }

    public GraphRuntimeRegistry(GraphRuntimeRegistry parent) {
        this.parent = parent;
    }

    public synchronized <T> T register(String id, T runtime) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(runtime, "runtime");
        if (get(id) != null) throw new IllegalStateException("Graph runtime is already registered: " + id);
        runtimes.put(id, runtime);
        return runtime;
    }

    public synchronized Object get(String id) {
        Object runtime = runtimes.get(id);
        return runtime == null && parent != null ? parent.get(id) : runtime;
    }
}
