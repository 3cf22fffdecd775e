/*
 * Declared shape of one graph node type: its namespaced id, its browser category, its input and
 * output ports (port name to value type, "exec" for execution ports) in declaration order, and
 * whether it keeps state between evaluations.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record GraphNodeDefinition(String id, String category, Map<String, String> inputs,
                                  Map<String, String> outputs, boolean stateful) {
    public GraphNodeDefinition {
        Objects.requireNonNull(id, "id");
        category = category == null ? "" : category;
        // Copies keep the callers' port order and detach the definition from later edits.
        inputs = Collections.unmodifiableMap(new LinkedHashMap<>(inputs == null ? Map.of() : inputs));
        outputs = Collections.unmodifiableMap(new LinkedHashMap<>(outputs == null ? Map.of() : outputs));
    }
}
