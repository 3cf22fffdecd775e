/*
 * Holds one validation result with its text fields normalized, and groups the errors among many
 * results into per-node message lists, including errors raised on edges.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import com.solraro.gadgetsandgizmos.lib.graph.GraphModel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** One graph validation result. */
public record GraphDiagnostic(String severity, String code, String message, String nodeId, String edgeId) {
    /**
     * Null becomes an empty string and surrounding whitespace is stripped, so later blank checks
     * never meet null; the message is defaulted but not stripped.
     */
    public GraphDiagnostic {
        severity = normalize(severity);
        code = normalize(code);
        message = message == null ? "" : message;
        nodeId = normalize(nodeId);
        edgeId = normalize(edgeId);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip();
    }

    /** Groups error messages by node id; an error on an edge is also listed on both of its nodes. */
    public static Map<String, List<String>> errorsByNode(Collection<GraphDiagnostic> diagnostics,
            Collection<? extends GraphModel.Edge> edges) {
        Map<String, GraphModel.Edge> wires = new LinkedHashMap<>();
        // If two edges share an id, the first one wins the lookup.
        for (GraphModel.Edge edge : edges) wires.putIfAbsent(edge.id(), edge);

        Map<String, LinkedHashSet<String>> messages = new LinkedHashMap<>();
        for (GraphDiagnostic diagnostic : diagnostics) {
            if (diagnostic == null || !"error".equalsIgnoreCase(diagnostic.severity())) continue;
            // Falls back from message to code to a fixed text, so every error shows something.
            String text = diagnostic.message().isBlank() ? diagnostic.code() : diagnostic.message();
            if (text.isBlank()) text = "Graph validation failed";
            addMessage(messages, diagnostic.nodeId(), text);

            // An edge id that matches no edge adds nothing more. Because each node's messages are
            // a set, an error naming node A and edge A->B lists A only once.
            GraphModel.Edge edge = wires.get(diagnostic.edgeId());
            if (edge != null) {
                addMessage(messages, edge.fromNode(), text);
                addMessage(messages, edge.toNode(), text);
            }
        }

        Map<String, List<String>> result = new LinkedHashMap<>();
        // Results become immutable lists inside an unmodifiable map, in first-seen order.
        messages.forEach((id, values) -> result.put(id, List.copyOf(values)));
        return Collections.unmodifiableMap(result);
    }

    private static void addMessage(Map<String, LinkedHashSet<String>> messages, String id, String text) {
        if (!id.isBlank()) messages.computeIfAbsent(id, ignored -> new LinkedHashSet<>()).add(text);
    }
}
