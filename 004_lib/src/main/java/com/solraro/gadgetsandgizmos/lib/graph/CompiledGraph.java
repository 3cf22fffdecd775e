/*
 * Index of a graph built by GraphCompiler: nodes by id (the first node wins on a repeated id),
 * the evaluation order of the nodes (every node after the nodes that feed it; nodes on a cycle
 * come last in list order) and the topology problems found while compiling.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.List;
import java.util.Map;

public final class CompiledGraph<N extends GraphModel.Node, E extends GraphModel.Edge> {
    /** One port of one node. */
    public record Port(String node, String port) {}

    private final Map<String, N> nodes;
    private final List<E> edges;
    private final List<String> order;
    private final List<String> diagnostics;

    CompiledGraph(Map<String, N> nodes, List<E> edges, List<String> order, List<String> diagnostics) {
        this.nodes = nodes;
        this.edges = List.copyOf(edges);
        this.order = List.copyOf(order);
        this.diagnostics = List.copyOf(diagnostics);
    }

    /** The node with this id, or null when the graph has none. */
    public N node(String id) {
        return id == null ? null : nodes.get(id);
    }

    /** The edges whose endpoints both exist. */
    public List<E> edges() {
        return edges;
    }

    /** Node ids in evaluation order. */
    public List<String> order() {
        return order;
    }

    public List<String> diagnostics() {
        return diagnostics;
    }
}
