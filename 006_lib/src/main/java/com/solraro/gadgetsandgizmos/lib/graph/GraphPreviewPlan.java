/*
 * Compares a draft graph with its source to find nodes whose preview result can be reused. A draft
 * node counts as changed when it is new, fails sameNode, or has a different set of incoming wires.
 * Those nodes, together with source nodes missing from the draft, seed a breadth-first walk over
 * the consumers of both graphs, and every node reached loses its unchanged mark. Example: source
 * A→B→C with A edited seeds A, and the walk clears A, B and C.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/** Determines which draft nodes are unaffected by changes relative to a source graph. */
public final class GraphPreviewPlan {
    /**
     * Ids of draft nodes left untouched; any other id, including an unknown one, reads as changed.
     */
    private final Set<String> unchanged;

    private GraphPreviewPlan(Set<String> unchanged) {
        this.unchanged = Set.copyOf(unchanged);
    }

    /** Changed or removed nodes invalidate every node downstream of them in either graph. */
    public static <N extends GraphModel.Node, E extends GraphModel.Edge> GraphPreviewPlan compile(
            GraphModel<N, E> source, GraphModel<N, E> draft, BiPredicate<N, N> sameNode) {
        Map<String, N> sources = new HashMap<>();
        source.nodes().forEach(current -> sources.put(current.id(), current));
        // Incoming wires keyed by target node, compared as sets so edge order is ignored while a
        // rewired or removed input still counts as a change.
        var oldInputs = inputs(source);
        var newInputs = inputs(draft);
        Map<String, Set<String>> consumers = new HashMap<>();
        // Consumers from both graphs are merged so a change reaches nodes that were connected
        // before the edit as well as after it.
        for (var edge : source.edges())
            consumers.computeIfAbsent(edge.fromNode(), ignored -> new HashSet<>()).add(edge.toNode());
        for (var edge : draft.edges())
            consumers.computeIfAbsent(edge.fromNode(), ignored -> new HashSet<>()).add(edge.toNode());

        Set<String> unchanged = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        Set<String> currentIds = new HashSet<>();
        draft.nodes().forEach(current -> currentIds.add(current.id()));
        // Removed nodes also seed the walk, so their former consumers are invalidated.
        sources.keySet().stream().filter(known -> !currentIds.contains(known)).forEach(pending::add);
        for (var node : draft.nodes()) {
            var prev = sources.get(node.id());
            if (prev == null || !sameNode.test(prev, node)
                    || !oldInputs.getOrDefault(node.id(), Set.of()).equals(newInputs.getOrDefault(node.id(), Set.of())))
                pending.add(node.id());
            else
                unchanged.add(node.id());
        }
        Set<String> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            var id = pending.removeFirst();
            // visited stops cycles and repeated ids from being processed more than once.
            if (!visited.add(id))
                continue;
            unchanged.remove(id);
            pending.addAll(consumers.getOrDefault(id, Set.of()));
        }
        return new GraphPreviewPlan(unchanged);
    }

    public boolean unchanged(String nodeId) {
        return unchanged.contains(nodeId);
    }

    private static <N extends GraphModel.Node, E extends GraphModel.Edge> Map<String, Set<Wire>> inputs(GraphModel<N, E> graph) {
        Map<String, Set<Wire>> res = new HashMap<>();
        for (var edge : graph.edges())
            res.computeIfAbsent(edge.toNode(), ignored -> new HashSet<>())
                    .add(new Wire(edge.fromNode(), edge.fromPort(), edge.toPort()));
        return res;
    }

    /**
     * Omits the target node because it is already the map key in inputs.
     */
    private record Wire(String node, String fromPort, String toPort) {
    }
}
