package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;
import java.util.Optional;

/**
 * Only tick and state must be implemented. The defaults are: not triggered, an empty node id, an
 * "any" configuration with a null value and no services.
 */
public interface GraphExecutionContext {
    long tick();

    /** Whether execution was explicitly triggered for this node. */
    default boolean executionTriggered() {
        return false;
    }

    /** Runtime identity of the executing node. */
    default String nodeId() {
        return "";
    }

    /**
     * The default ignores the key and returns the same null "any" value for every key.
     */
    default GraphValue configuration(String configurationKey) {
        return new GraphValue("any", null);
    }

    GraphValue state(String stateKey);

    void state(String stateKey, GraphValue value);

    default <T> Optional<T> service(GraphServiceKey<T> key) {
        return Optional.empty();
    }

    /** @deprecated Services are type-keyed; use {@link #service(GraphServiceKey)} instead. */
    @Deprecated(forRemoval = false)
    default Map<String, Object> services() {
        return Map.of();
    }
}
