/*
 * Immutable record of one node's saved definition plus the semantic facts the explanation reads:
 * its operation class, per-port labels, settings, targets and named references. The compact
 * constructor rejects a null definition, label or operation and snapshots every collection, so
 * later changes to the caller's maps or lists do not reach it.
 */
package com.solraro.gadgetsandgizmos.lib.graph.explain;

import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Saved graph data and semantic facts for one node. */
public record GraphNodeMeaning(
    GraphNodeDefinition definition,
    String label,
    Operation operation,
    Map<String, String> literals,
    Map<String, String> inputLabels,
    Map<String, String> outputLabels,
    List<String> targets,
    Map<String, String> settings,
    Set<String> effectInputs,
    List<Reference> references
) {
    public GraphNodeMeaning {
        Objects.requireNonNull(definition);
        Objects.requireNonNull(label);
        Objects.requireNonNull(operation);
        // Map.copyOf, List.copyOf and Set.copyOf also throw NullPointerException on a null
        // collection, key, value or element.
        literals = Map.copyOf(literals);
        inputLabels = Map.copyOf(inputLabels);
        outputLabels = Map.copyOf(outputLabels);
        targets = List.copyOf(targets);
        settings = Map.copyOf(settings);
        effectInputs = Set.copyOf(effectInputs);
        references = List.copyOf(references);
    }

    /** Operation classes recognised by the explanation engine. */
    public enum Operation {
        /**
         * Operations with no case of their own in the explanation's switch fall to its generic
         * "label from inputs" wording.
         */
        LITERAL, SOURCE, ROUTE, ADD, SUBTRACT, MULTIPLY, DIVIDE, COMPARE,
        AND, OR, NOT, CLAMP, MAP_RANGE, RAMP, ROUND, FLOOR, CEIL, SMOOTHING,
        SELECT, CONTROL, EVENT, BRANCH, SWITCH, LOOP, FLOW, ACTION,
        VARIABLE_READ, VARIABLE_WRITE, FUNCTION, GENERIC, UNKNOWN
    }

    /** Structured reference to a named resource. */
    public record Reference(String kind, String name, boolean resolved, List<String> nodeIds, String detail) {
        public Reference {
            // The id list is snapshotted so it cannot change after construction.
            nodeIds = List.copyOf(nodeIds);
        }
    }
}
