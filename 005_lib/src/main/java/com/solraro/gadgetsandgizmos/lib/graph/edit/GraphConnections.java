/*
 * Keeps the edge lists of graph documents consistent with their nodes. prune drops edges whose
 * endpoints are gone and enforces one source per input, and prunePorts drops edges that point at
 * ports a selected node no longer has. Both edit the caller's list in place, using a map from node
 * id to node built from the node collection.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import com.solraro.gadgetsandgizmos.lib.graph.GraphModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/** Shared invariants for graph documents, where each output may fan out but an input has one source. */
public final class GraphConnections {
	/**
	 * Key for one input endpoint; record equality makes two edges into the same node and port
	 * collide.
	 */
	private record Input(String node, String port) {}

	private GraphConnections() {}

	/** Removes dangling links and all but the latest incoming link unless the endpoint allows fan-in. */
	public static <N extends GraphModel.Node, E extends GraphModel.Edge> void prune(
			Collection<N> nodes, List<E> edges, BiPredicate<N, String> allowFanIn) {
		var byId = new HashMap<String, N>(); for (var node : nodes) byId.put(node.id(), node);
		// This must run first, because the next loop passes the target node to allowFanIn, which
		// would otherwise receive null for a missing node.
		edges.removeIf(edge -> !byId.containsKey(edge.fromNode()) || !byId.containsKey(edge.toNode()));
		var latest = new HashMap<Input, E>();
		// Later edges overwrite earlier ones, so the last edge in list order wins; with e1 and e2
		// both going into port in of node n, latest maps (n, in) to e2.
		for (var edge : edges) if (!allowFanIn.test(byId.get(edge.toNode()), edge.toPort())) latest.put(new Input(edge.toNode(), edge.toPort()), edge);
		// Identity comparison keeps exactly the retained edge, even if another edge is equal to
		// it.
		edges.removeIf(edge -> { var retained = latest.get(new Input(edge.toNode(), edge.toPort())); return retained != null && retained != edge; });
	}

	/**
	 * Removes links whose selected endpoint no longer advertises that port and returns how many were removed.
	 *
	 * <p>Unselected endpoints remain free to advertise their own schema. Port sets are resolved once per node.
	 */
	public static <N extends GraphModel.Node, E extends GraphModel.Edge> int prunePorts(
			Collection<N> nodes, List<E> edges, Predicate<N> selected,
			Function<N, ? extends Collection<String>> inputs, Function<N, ? extends Collection<String>> outputs) {
		var byId = new HashMap<String, N>();
		// putIfAbsent means the first selected node with a given id is the one whose ports are
		// checked.
		for (var node : nodes) if (selected.test(node)) byId.putIfAbsent(node.id(), node);
		if (byId.isEmpty() || edges.isEmpty()) return 0;
		var inputPorts = new HashMap<String, Set<String>>(); var outputPorts = new HashMap<String, Set<String>>();
		var previous = edges.size();
		edges.removeIf(edge -> {
			var source = byId.get(edge.fromNode()); var target = byId.get(edge.toNode());
			// An edge is removed when its selected source lacks fromPort or its selected target
			// lacks toPort; an endpoint that is unselected or absent is not checked.
			return (source != null && !outputPorts.computeIfAbsent(source.id(), id -> Set.copyOf(outputs.apply(source))).contains(edge.fromPort())) ||
					(target != null && !inputPorts.computeIfAbsent(target.id(), id -> Set.copyOf(inputs.apply(target))).contains(edge.toPort()));
		});
		return previous - edges.size();
	}
}
