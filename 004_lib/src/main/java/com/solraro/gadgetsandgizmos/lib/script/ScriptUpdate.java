/*
 * Describes what changed from one ScriptRequest to the next. A null source or null outputs means
 * unchanged; inputs holds only new or changed values, and removed lists ports that disappeared.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Difference between two requests: changed and removed inputs, plus source and outputs only when they changed. */
public record ScriptUpdate(String source, Map<String, GraphValue> inputs, Set<String> removed, Map<String, String> outputs) {
    public ScriptUpdate {
        inputs = Map.copyOf(inputs);
        removed = Set.copyOf(removed);
        if (outputs != null) outputs = Map.copyOf(outputs);
    }

    /**
     * With no previous request, every input counts as changed, nothing is removed, and source and
     * outputs are always included.
     */
    public static ScriptUpdate between(ScriptRequest previous, ScriptRequest next) {
        Map<String, GraphValue> changed = new LinkedHashMap<>();
        next.inputs().forEach((port, value) -> {
            // Values are compared with equals, so an input that is re-sent with the same value is
            // left out.
            if (previous == null || !value.equals(previous.inputs().get(port))) changed.put(port, value);
        });
        Set<String> removed = new LinkedHashSet<>(previous == null ? Set.of() : previous.inputs().keySet());
        // removed keeps the previous request's port order, minus any port still present.
        removed.removeAll(next.inputs().keySet());
        return new ScriptUpdate(previous == null || !previous.source().equals(next.source()) ? next.source() : null,
            changed, removed, previous == null || !previous.outputs().equals(next.outputs()) ? next.outputs() : null);
    }
}
