/*
 * Snapshot of another graph's node and edge lists, copied once at construction, plus an id index
 * for looking up nodes.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable snapshot of a graph with node lookup by id. */
public final class GraphReadView<N extends GraphModel.Node, E extends GraphModel.Edge>
        implements GraphModel<N, E> {
    private final List<N> nodes;
    private final List<E> edges;
    private final Map<String, N> byId;

    private GraphReadView(GraphModel<N, E> graph) {
        // List.copyOf rejects null nodes or edges, and later changes to the source graph do not
        // show here.
        nodes = List.copyOf(graph.nodes());
        edges = List.copyOf(graph.edges());
        Map<String, N> index = new LinkedHashMap<>();
        for (var node : nodes)
            index.putIfAbsent(node.id(), node);
        byId = Map.copyOf(index);
    }

    public static <N extends GraphModel.Node, E extends GraphModel.Edge> GraphReadView<N, E> of(
            GraphModel<N, E> graph) {
        return new GraphReadView<>(Objects.requireNonNull(graph, "graph"));
    }

    @Override
    public List<N> nodes() {
        return nodes;
    }

    @Override
    public List<E> edges() {
        return edges;
    }

    public N node(String id) {
        return byId.get(id);
    }
}
