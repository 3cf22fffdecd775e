/*
 * Carries the output values changed and the output names removed for one id at one revision.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record ScriptOutputChange(UUID id, long revision, Map<String, GraphValue> changed, Set<String> removed) {
    public ScriptOutputChange {
        // The copies make the record immutable, and they reject null keys, elements or values.
        changed = Map.copyOf(changed);
        removed = Set.copyOf(removed);
    }
}
