/*
 * Turns the data-carrying edges of a graph into adjacency maps and answers which nodes lie
 * downstream of an output port. compile builds the maps once. affectedNodes walks them
 * breadth-first and memoizes each answer per port, so results reflect the graph as it was when
 * compiled.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Data-plane dependency projection for one compiled graph version.
 *
 * <p>Callers supply the predicate that decides which edges carry data.
 */
public final class GraphDataDependencies
{
    /**
     * Maps each output port to the nodes its data edges feed directly; this is the first hop of a
     * query.
     */
    private final Map<Port, Set<String>> ports;
    /**
     * Maps each node to every node fed by any of its data outputs, and is used for all hops after
     * the first.
     */
    private final Map<String, Set<String>> nodes;
    /**
     * Gains one entry per distinct port queried, including ports with no edges, which cache an
     * empty set.
     */
    private final Map<Port, Set<String>> affected = new HashMap<>();

    private GraphDataDependencies(final Map<Port, Set<String>> ports, final Map<String, Set<String>> nodes)
    {
        this.ports = ports;
        this.nodes = nodes;
    }

    public static GraphDataDependencies empty()
    {
        return new GraphDataDependencies(Map.of(), Map.of());
    }

    public static <N extends GraphModel.Node, E extends GraphModel.Edge> GraphDataDependencies compile(
            final GraphModel<N, E> graph, final Predicate<E> dataEdge)
    {
        final Map<Port, Set<String>> ports = new HashMap<>();
        final Map<String, Set<String>> nodes = new HashMap<>();
        for (final E edge : graph.edges())
        {
            if (!dataEdge.test(edge)) continue;
            ports.computeIfAbsent(new Port(edge.fromNode(), edge.fromPort()), ignored -> new HashSet<>())
                    .add(edge.toNode());
            nodes.computeIfAbsent(edge.fromNode(), ignored -> new HashSet<>()).add(edge.toNode());
        }
        return new GraphDataDependencies(ports, nodes);
    }

    /** Every node transitively downstream of the given output port, cached per port. */
    public Set<String> affectedNodes(final String node, final String port)
    {
        return affected.computeIfAbsent(new Port(node, port), key -> {
            final Set<String> result = new HashSet<>();
            final ArrayDeque<String> pending = new ArrayDeque<>(ports.getOrDefault(key, Set.of()));
            while (!pending.isEmpty())
            {
                final String current = pending.removeFirst();
                // The visited set stops cycles, because a node already in result is not expanded
                // again. The queried node itself appears only if a cycle leads back to it.
                if (result.add(current))
                    pending.addAll(nodes.getOrDefault(current, Set.of()));
            }
            return Set.copyOf(result);
        });
    }

    private record Port(String node, String port) {}
}
