/*
 * Compiles a graph model into a CompiledGraph: indexes the nodes, drops edges with an incomplete
 * or missing endpoint, and orders the nodes so that each comes after the nodes wired into it.
 * Repeated node ids, dangling edges and cycles are reported as diagnostics, not thrown.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GraphCompiler {
    private GraphCompiler() {
    }

    public static <N extends GraphModel.Node, E extends GraphModel.Edge> CompiledGraph<N, E> compile(GraphModel<N, E> graph) {
        List<String> diagnostics = new ArrayList<>();
        Map<String, N> nodes = new LinkedHashMap<>();
        for (N node : graph.nodes()) {
            if (node == null || node.id() == null) {
                diagnostics.add("A node has no id.");
            } else if (nodes.putIfAbsent(node.id(), node) != null) {
                diagnostics.add("Node " + node.id() + " is defined more than once.");
            }
        }
        List<E> edges = new ArrayList<>();
        Map<String, Set<String>> consumers = new HashMap<>();
        Map<String, Integer> pending = new HashMap<>();
        nodes.keySet().forEach(id -> pending.put(id, 0));
        for (E edge : graph.edges()) {
            if (edge == null || edge.fromNode() == null || edge.toNode() == null) continue;
            if (!nodes.containsKey(edge.fromNode()) || !nodes.containsKey(edge.toNode())) {
                diagnostics.add("Edge " + edge.id() + " references a missing node.");
                continue;
            }
            edges.add(edge);
            // Parallel edges between the same two nodes count once for the ordering.
            if (consumers.computeIfAbsent(edge.fromNode(), ignored -> new LinkedHashSet<>()).add(edge.toNode())) {
                pending.merge(edge.toNode(), 1, Integer::sum);
            }
        }
        List<String> order = new ArrayList<>();
        ArrayDeque<String> ready = new ArrayDeque<>();
        for (String id : nodes.keySet()) if (pending.get(id) == 0) ready.add(id);
        while (!ready.isEmpty()) {
            String id = ready.poll();
            order.add(id);
            for (String next : consumers.getOrDefault(id, Set.of())) {
                if (pending.merge(next, -1, Integer::sum) == 0) ready.add(next);
            }
        }
        if (order.size() < nodes.size()) {
            List<String> cyclic = nodes.keySet().stream().filter(id -> !order.contains(id)).toList();
            diagnostics.add("Nodes form a cycle: " + String.join(", ", cyclic));
            order.addAll(cyclic);
        }
        return new CompiledGraph<>(nodes, edges, order, diagnostics);
    }
}
