package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;
import java.util.Optional;

/**
 * The defaults give contexts without triggers, node identity or services a false trigger, an empty
 * id and no services.
 */
public interface GraphExecutionContext {
    long tick();
    default boolean executionTriggered() { return false; }
    default String nodeId() { return ""; }
    GraphValue state(String key);
    void state(String key, GraphValue value);

    /** Returns the service registered for the given key, if any. */
    default <T> Optional<T> service(GraphServiceKey<T> key) { return Optional.empty(); }

    /** @deprecated Untyped service lookup; prefer {@link #service(GraphServiceKey)}. */
    @Deprecated(forRemoval = false)
    default Map<String, Object> services() { return Map.of(); }
}
