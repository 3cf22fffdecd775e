/*
 * Builds a bounded, deterministic explanation of a chosen subset of a node graph. The static entry
 * point rejects empty or oversized input. The constructor compiles the graph, filters and sorts
 * the selection, and indexes every valid edge touching it into incoming, outgoing and
 * per-input-port maps, recording the edges that cross the selection's edge. The instance analyse
 * method then picks behaviour roots, resolves data inputs into memoised expression trees and walks
 * execution edges backwards into capped path samples. All of this shares one meaning cache, one
 * deduplicated notice map and one work counter, so each instance serves a single run.
 */
package com.solraro.gadgetsandgizmos.lib.graph.explain;

import com.solraro.gadgetsandgizmos.lib.graph.CompiledGraph;
import com.solraro.gadgetsandgizmos.lib.graph.GraphCompiler;
import com.solraro.gadgetsandgizmos.lib.graph.GraphModel;
import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Neutral graph analyser. It consumes only {@link GraphModel} graphs, compiled
 * adjacency, graph-owned definitions and {@link GraphSemanticProvider}
 * meanings; it never imports a Minecraft, renderer, screen or scheduler class.
 *
 * <p>Execution conditions are collected along simple predecessor paths within a
 * selection and sampled execution paths are capped to avoid combinatorial
 * explosion. Dataflow outside the selection is reduced to neutral source
 * records rather than traversing the whole underlying document.</p>
 */
public final class GraphSelectionAnalyser<N extends GraphModel.Node, E extends GraphModel.Edge> {
	/**
	 * The node and edge caps are checked before anything is compiled. MAX_DEPTH bounds both
	 * expression recursion and the visited set of one execution path, and MAX_PATHS caps the paths
	 * gathered for one root.
	 */
	public static final int MAX_NODES = 16_384;
	public static final int MAX_EDGES = 65_536;
	public static final int MAX_DEPTH = 32;
	public static final int MAX_PATHS = 16;
	/**
	 * This budget is shared through the work field by every expression call and every path step in
	 * the run, not reset per root.
	 */
	private static final int MAX_WORK = 65_536;

	private final CompiledGraph<N, E> index;
	private final GraphSemanticProvider<N> provider;
	private final Set<String> selected;
	/**
	 * Filled lazily by meaning(), so a provider is asked once per node and its unsupported or
	 * unresolved-reference notices are raised only once.
	 */
	private final Map<String, GraphNodeMeaning> meanings = new HashMap<>();
	/**
	 * The three edge maps hold only edges with complete, compatible endpoints and at least one
	 * selected end. They are filled in edge-id order, so the first entry of a list is the lowest
	 * id.
	 */
	private final Map<String, List<E>> incoming = new HashMap<>();
	private final Map<String, List<E>> outgoing = new HashMap<>();
	private final Map<CompiledGraph.Port, List<E>> inputEdges = new HashMap<>();
	/**
	 * Holds only fully resolved expressions of selected ports; external, bounded and cyclic
	 * results are never stored, so a later shallower call can still resolve them.
	 */
	private final Map<CompiledGraph.Port, GraphSelectionAnalysis.Expression> expressions = new HashMap<>();
	/**
	 * Keyed by code plus detail; insertion order gives a stable notice list.
	 */
	private final Map<String, GraphSelectionAnalysis.Notice> notices = new LinkedHashMap<>();
	private final List<GraphSelectionAnalysis.Boundary> boundaries = new ArrayList<>();
	private int work;
	/**
	 * Counts depth- or work-bounded results, so a tree that contains one is not memoised.
	 */
	private int bounded;

	private GraphSelectionAnalyser(
			GraphModel<N, E> graph,
			Collection<String> selection,
			GraphSemanticProvider<N> provider) {
		this.index = GraphCompiler.compile(graph);
		this.provider = provider;
		// Sorting before insertion gives a stable node order. For example, the selection [b, a, a,
		// zz], where zz is not in the graph, yields {a, b}.
		this.selected = new LinkedHashSet<>();
		selection.stream()
				.filter(id -> id != null && index.node(id) != null)
				.sorted()
				.forEach(selected::add);
		// One check covers both absent and repeated IDs. In the example, a raw size of 4 against 2
		// kept triggers a single notice.
		if (selection.size() != selected.size()) {
			notice("selection", "Some selected node IDs are absent or repeated.");
		}
		index.diagnostics().forEach(detail -> notice("topology", detail));
		// Null edge IDs sort first so the edge maps and the boundary list keep a reproducible
		// order.
		graph.edges().stream()
				.filter(edge -> edge != null
						&& (selected.contains(edge.fromNode()) || selected.contains(edge.toNode())))
				.sorted(Comparator.comparing(GraphModel.Edge::id, Comparator.nullsFirst(String::compareTo)))
				.forEach(edge -> {
					if (edge.fromNode() == null || edge.toNode() == null
							|| edge.fromPort() == null || edge.toPort() == null) {
						notice("port", "An edge has an incomplete endpoint.");
						return;
					}
					// Edges to nodes missing from the index are already reported by the compiler.
					if (index.node(edge.fromNode()) == null || index.node(edge.toNode()) == null) {
						return;
					}
					var source = meaning(edge.fromNode());
					var target = meaning(edge.toNode());
					var sourceKind = source.definition().outputs().get(edge.fromPort());
					var targetKind = target.definition().inputs().get(edge.toPort());
					// Rejects an edge when either port is undeclared or exactly one end is "exec".
					// Two data ports of different kinds still pass, while an exec output wired to
					// a number input is refused.
					if (sourceKind == null || targetKind == null
							|| "exec".equals(sourceKind) != "exec".equals(targetKind)) {
						notice("port", edge.id() + ": missing or incompatible ports");
						return;
					}
					incoming.computeIfAbsent(edge.toNode(), ignored -> new ArrayList<>()).add(edge);
					inputEdges.computeIfAbsent(new CompiledGraph.Port(edge.toNode(), edge.toPort()),
							ignored -> new ArrayList<>()).add(edge);
					outgoing.computeIfAbsent(edge.fromNode(), ignored -> new ArrayList<>()).add(edge);
					// Exactly one end is selected here. The boundary is "entering" when the
					// selected end is the target, and counts as execution when the source port is
					// exec.
					if (selected.contains(edge.fromNode()) != selected.contains(edge.toNode())) {
						boundaries.add(new GraphSelectionAnalysis.Boundary(edge.fromNode(), edge.fromPort(),
								edge.toNode(), edge.toPort(), "exec".equals(sourceKind),
								selected.contains(edge.toNode())));
					}
				});
	}

	public static <N extends GraphModel.Node, E extends GraphModel.Edge>
	GraphSelectionAnalysis analyse(
			GraphModel<N, E> graph,
			Collection<String> selection,
			GraphSemanticProvider<N> provider) {
		if (graph == null || selection == null || selection.isEmpty()) {
			// The four-argument constructor derives steps from the empty behaviours, so every list
			// is empty.
			return new GraphSelectionAnalysis(List.of(), List.of(), List.of(), 0);
		}
		if (graph.nodes().size() > MAX_NODES || graph.edges().size() > MAX_EDGES) {
			// The count reports the raw selection size, duplicates and unknown IDs included,
			// because no filtering has run yet.
			return new GraphSelectionAnalysis(List.of(), List.of(),
					List.of(new GraphSelectionAnalysis.Notice("limit", "The graph exceeds the analysis size limit.")),
					selection.size());
		}
		// A fresh instance per call is required, because the caches and the work counter
		// accumulate state.
		return new GraphSelectionAnalyser<N, E>(graph, selection, provider).analyse();
	}

	private GraphSelectionAnalysis analyse() {
		List<GraphSelectionAnalysis.Behaviour> behaviours = new ArrayList<>();
		List<GraphSelectionAnalysis.Step> steps = new ArrayList<>();
		// Behaviour roots are ordered effects or boundary-terminal nodes.
		Set<String> anchors = new LinkedHashSet<>();
		for (String id : selected) {
			GraphNodeMeaning node = meaning(id);
			// UNKNOWN counts as an effect, so a node the provider cannot describe always becomes a
			// root.
			boolean effect = switch (node.operation()) {
				case ACTION, VARIABLE_WRITE, FUNCTION, UNKNOWN -> true;
				default -> false;
			};
			// Both exec and data edges count, so a node whose outputs lead only outside the
			// selection, or nowhere, is terminal.
			boolean terminal = outgoing.getOrDefault(id, List.of()).stream()
					.noneMatch(edge -> selected.contains(edge.toNode()));
			if (effect || terminal) {
				anchors.add(id);
			}
		}
		// A fallback anchor is needed only for a connected part of the
		// selection that contains no root, such as an isolated cycle.
		Set<String> visited = new HashSet<>();
		// Breadth-first search over selected nodes, ignoring edge direction. If a connected group
		// has no root, the first node in sorted order that started the search becomes one. For
		// example, data nodes a→b→a, where neither is an effect, both have a selected successor,
		// so a is added as the root.
		for (String id : selected) {
			if (!visited.add(id)) continue;
			ArrayDeque<String> pending = new ArrayDeque<>();
			pending.add(id);
			boolean anchored = false;
			while (!pending.isEmpty()) {
				String node = pending.removeFirst();
				anchored |= anchors.contains(node);
				for (E edge : incoming.getOrDefault(node, List.of())) {
					if (selected.contains(edge.fromNode()) && visited.add(edge.fromNode())) pending.add(edge.fromNode());
				}
				for (E edge : outgoing.getOrDefault(node, List.of())) {
					if (selected.contains(edge.toNode()) && visited.add(edge.toNode())) pending.add(edge.toNode());
				}
			}
			if (!anchored) anchors.add(id);
		}
		for (String id : selected) {
			GraphNodeMeaning node = meaning(id);
			Map<String, GraphSelectionAnalysis.Expression> inputs = inputs(id, new HashSet<>(), 0);
			// Paths are sampled only for roots that declare an exec input; every other step
			// carries an empty path list.
			List<GraphSelectionAnalysis.ExecutionPath> paths = anchors.contains(id)
					&& node.definition().inputs().containsValue("exec")
					? paths(id) : List.of();
			if (anchors.contains(id)) {
				behaviours.add(new GraphSelectionAnalysis.Behaviour(id, node, inputs, paths));
			}
			steps.add(new GraphSelectionAnalysis.Step(id, node, inputs,
					incoming.getOrDefault(id, List.of()).stream()
							.map(E::fromNode).filter(selected::contains).distinct().sorted().toList(),
					paths));
		}
		// Populate expressions in stable order for every data output port.
		for (String id : selected) {
			GraphNodeMeaning node = meaning(id);
			for (var output : node.definition().outputs().entrySet()) {
				// The returned expressions are discarded. What reaches the result is the cycle,
				// limit and ambiguity notices these walks raise for outputs that no input reached.
				if (!"exec".equals(output.getValue())) expression(id, output.getKey(), new HashSet<>(), 0);
			}
		}
		return new GraphSelectionAnalysis(behaviours, boundaries, List.copyOf(notices.values()),
				selected.size(), steps);
	}

	private GraphNodeMeaning meaning(String id) {
		// Callers pass only IDs present in the index. A null description becomes an UNKNOWN
		// meaning with no declared ports, so every edge touching that node later fails the port
		// check.
		return meanings.computeIfAbsent(id, key -> {
			N node = index.node(key);
			GraphNodeMeaning result = provider.describe(node);
			if (result == null) {
				result = new GraphNodeMeaning(new GraphNodeDefinition(node.type(), "unknown",
						Map.of(), Map.of(), false), node.type(), GraphNodeMeaning.Operation.UNKNOWN,
						Map.of(), Map.of(), Map.of(), List.of(), Map.of(), Set.of(), List.of());
			}
			if (result.operation() == GraphNodeMeaning.Operation.UNKNOWN) {
				notice("unsupported", result.label());
			}
			for (var reference : result.references()) {
				if (!reference.resolved()) notice("reference", reference.kind() + ": " + reference.name());
			}
			return result;
		});
	}

	/**
	 * Walks declared data inputs in definition order. A connected input resolves its source port
	 * one level deeper. An unconnected input uses the node's literal, or else an UNKNOWN
	 * placeholder labelled by the input label.
	 */
	private Map<String, GraphSelectionAnalysis.Expression> inputs(
			String id,
			Set<CompiledGraph.Port> active,
			int depth) {
		GraphNodeMeaning node = meaning(id);
		Map<String, GraphSelectionAnalysis.Expression> result = new LinkedHashMap<>();
		for (var input : node.definition().inputs().entrySet()) {
			if ("exec".equals(input.getValue())) continue;
			List<E> edges = inputEdges.getOrDefault(new CompiledGraph.Port(id, input.getKey()), List.of());
			GraphSelectionAnalysis.Expression value;
			if (!edges.isEmpty()) {
				// Several edges on one input raise a notice, and the lowest edge id wins.
				if (edges.size() > 1) notice("ambiguous", id + "." + input.getKey());
				E edge = edges.getFirst();
				value = expression(edge.fromNode(), edge.fromPort(), active, depth + 1);
			} else if (node.literals().containsKey(input.getKey())) {
				value = new GraphSelectionAnalysis.Expression("", input.getKey(), GraphNodeMeaning.Operation.LITERAL,
						node.literals().get(input.getKey()), Map.of(), false);
			} else {
				value = new GraphSelectionAnalysis.Expression("", input.getKey(), GraphNodeMeaning.Operation.UNKNOWN,
						node.inputLabels().getOrDefault(input.getKey(), input.getKey()), Map.of(), false);
			}
			result.put(input.getKey(), value);
		}
		return result;
	}

	/**
	 * A memo hit returns before any limit check. A port outside the selection is never traversed;
	 * it becomes an external SOURCE whose label is the literal's configured value or the output
	 * label.
	 */
	private GraphSelectionAnalysis.Expression expression(
			String id,
			String port,
			Set<CompiledGraph.Port> active,
			int depth) {
		CompiledGraph.Port key = new CompiledGraph.Port(id, port);
		var existing = expressions.get(key);
		if (existing != null) return existing;
		GraphNodeMeaning node = meaning(id);
		String fallback = node.outputLabels().getOrDefault(port, port + " of " + node.label());
		if (!selected.contains(id)) {
			return new GraphSelectionAnalysis.Expression(id, port, GraphNodeMeaning.Operation.SOURCE,
					node.operation() == GraphNodeMeaning.Operation.LITERAL
							? node.settings().getOrDefault("value", fallback) : fallback,
					Map.of(), true);
		}
		// Short-circuiting means work grows only for calls under the depth limit. A 40-node
		// selected chain stops at depth 32, which becomes a non-external SOURCE with the fallback
		// label.
		if (depth >= MAX_DEPTH || ++work > MAX_WORK) {
			notice("limit", "Dependency traversal was bounded.");
			bounded++;
			return new GraphSelectionAnalysis.Expression(id, port, GraphNodeMeaning.Operation.SOURCE,
					fallback, Map.of(), false);
		}
		// active holds the ports on the current recursion stack. Removing the key at the end lets
		// a diamond reuse a port without a false cycle report.
		if (!active.add(key)) {
			notice("cycle", id + "." + port);
			return new GraphSelectionAnalysis.Expression(id, port, GraphNodeMeaning.Operation.SOURCE,
					"cyclic " + fallback, Map.of(), false);
		}
		int boundedBefore = bounded;
		Map<String, GraphSelectionAnalysis.Expression> arguments = switch (node.operation()) {
			case LITERAL, SOURCE, VARIABLE_READ, FUNCTION, ACTION, LOOP, FLOW -> Map.of();
			default -> inputs(id, active, depth);
		};
		// A SOURCE keeps its connected target input when that target resolves
		// to a known expression.
		if (node.operation() == GraphNodeMeaning.Operation.SOURCE
				&& inputEdges.containsKey(new CompiledGraph.Port(id, "target"))) {
			// Resolving inputs again here can raise the ambiguity notice a second time, but the
			// notice map absorbs the duplicate.
			var target = inputs(id, active, depth).get("target");
			if (target != null && target.operation() != GraphNodeMeaning.Operation.UNKNOWN) {
				arguments = Map.of("target", target);
			}
		}
		var operation = node.operation();
		// With controlOutput unset, a CONTROL node's "value" port keeps its inputs while a port
		// such as "index" becomes a bare SOURCE.
		if (operation == GraphNodeMeaning.Operation.CONTROL
				&& !port.equals(node.settings().getOrDefault("controlOutput", "value"))) {
			// Outputs other than the control output are plain sources.
			operation = GraphNodeMeaning.Operation.SOURCE;
			arguments = Map.of();
		}
		// Tested against the node's own operation, not the possibly rewritten one, although a
		// CONTROL node never reaches this branch anyway.
		if (node.operation() == GraphNodeMeaning.Operation.VARIABLE_WRITE) {
			// A write keeps only the value it receives.
			arguments = arguments.containsKey("value")
					? Map.of("value", arguments.get("value"))
					: Map.of();
		}
		active.remove(key);
		// A selected literal with no "value" setting is labelled "unconfigured literal", unlike
		// the external case, which falls back to the output label.
		var expression = new GraphSelectionAnalysis.Expression(id, port, operation,
				node.operation() == GraphNodeMeaning.Operation.LITERAL
						? node.settings().getOrDefault("value", "unconfigured literal") : fallback,
				arguments, false);
		if (bounded == boundedBefore) expressions.put(key, expression);
		return expression;
	}

	/**
	 * Breadth-first search backwards along exec edges. Each state carries its own conditions,
	 * steps and visited nodes. A path ends at an EVENT (connected), at an unselected predecessor
	 * (external), at a node with no exec input edge, or at a cycle or depth limit (both
	 * disconnected).
	 */
	private List<GraphSelectionAnalysis.ExecutionPath> paths(String id) {
		List<GraphSelectionAnalysis.ExecutionPath> result = new ArrayList<>();
		ArrayDeque<PathState> pending = new ArrayDeque<>();
		pending.add(new PathState(id, List.of(), List.of(), Set.of()));
		int visits = 0;
		// Stops at MAX_PATHS results, MAX_WORK visits in this call, or the exhausted shared
		// budget; work advances only when the earlier tests pass.
		while (!pending.isEmpty() && result.size() < MAX_PATHS && visits++ < MAX_WORK && ++work <= MAX_WORK) {
			PathState current = pending.removeFirst();
			if (current.visited().contains(current.node()) || current.visited().size() >= MAX_DEPTH) {
				notice("cycle", "Execution route is cyclic or exceeds the depth limit.");
				result.add(new GraphSelectionAnalysis.ExecutionPath("", current.conditions(),
						current.steps(), false, false, Map.of()));
				continue;
			}
			GraphNodeMeaning node = meaning(current.node());
			if (node.operation() == GraphNodeMeaning.Operation.EVENT) {
				List<GraphSelectionAnalysis.Condition> conditions = new ArrayList<>(current.conditions());
				// A "compare" predicate adds a COMPARE condition whose inputs are the event's data
				// inputs plus an operator literal defaulting to "==", with outcome "true".
				if ("compare".equals(node.settings().get("predicate"))) {
					Map<String, GraphSelectionAnalysis.Expression> values = new LinkedHashMap<>(
							inputs(current.node(), new HashSet<>(), 0));
					values.put("operator", new GraphSelectionAnalysis.Expression("", "operator",
							GraphNodeMeaning.Operation.LITERAL,
							node.literals().getOrDefault("operator", "=="), Map.of(), false));
					conditions.add(new GraphSelectionAnalysis.Condition(
							new GraphSelectionAnalysis.Expression(current.node(), "",
									GraphNodeMeaning.Operation.COMPARE, node.label(),
									values, false),
							"true"));
				}
				result.add(new GraphSelectionAnalysis.ExecutionPath(
						node.settings().getOrDefault("trigger", node.label()),
						conditions, current.steps(), false, true,
						node.settings().containsKey("predicate")
								? Map.of() : inputs(current.node(), new HashSet<>(), 0)));
				continue;
			}
			List<E> predecessors = incoming.getOrDefault(current.node(), List.of()).stream()
					.filter(this::execution).toList();
			if (predecessors.isEmpty()) {
				result.add(new GraphSelectionAnalysis.ExecutionPath("", current.conditions(),
						current.steps(), false, false, Map.of()));
				continue;
			}
			// The visited set is copied per state, so sibling branches never see each other's
			// nodes.
			Set<String> visited = new HashSet<>(current.visited());
			visited.add(current.node());
			for (E edge : predecessors) {
				// At 512 queued states the remaining predecessors of this node are dropped, and a
				// notice is raised.
				if (pending.size() >= 512) {
					notice("limit", "Execution alternatives were bounded.");
					break;
				}
				List<GraphSelectionAnalysis.Condition> conditions = new ArrayList<>(current.conditions());
				List<String> steps = new ArrayList<>(current.steps());
				GraphNodeMeaning source = meaning(edge.fromNode());
				// An unselected predecessor ends the path as external and connected, labelled by
				// that node and not expanded further.
				if (!selected.contains(edge.fromNode())) {
					result.add(new GraphSelectionAnalysis.ExecutionPath(source.label(),
							conditions, steps, true, true, Map.of()));
					if (result.size() >= MAX_PATHS) break;
					continue;
				}
				if (source.operation() == GraphNodeMeaning.Operation.BRANCH) {
					// The outcome is the exec port taken. An edge from a branch's "false" output
					// gives a condition on its "condition" input (or "open") with outcome "false".
					String conditionPort = source.definition().inputs().containsKey("condition")
							? "condition" : "open";
					conditions.add(new GraphSelectionAnalysis.Condition(
							inputExpression(edge.fromNode(), conditionPort), edge.fromPort()));
				} else if (source.operation() == GraphNodeMeaning.Operation.SWITCH) {
					conditions.add(new GraphSelectionAnalysis.Condition(
							inputExpression(edge.fromNode(), "selector"), edge.fromPort()));
				} else if (source.operation() == GraphNodeMeaning.Operation.LOOP
						|| source.operation() == GraphNodeMeaning.Operation.FLOW) {
					// Steps are appended while walking backwards, so the nearest predecessor comes
					// first. A flow labelled L, left through "body", with a literal 3 on
					// "iterations" gives "L [body] (iterations=3)".
					steps.add(source.label() + " [" + edge.fromPort() + "]" + configuredFlow(edge.fromNode(), source));
				}
				pending.addLast(new PathState(edge.fromNode(), conditions, steps, Set.copyOf(visited)));
			}
		}
		// States still queued mean some routes were never explored.
		if (!pending.isEmpty()) notice("limit", "Execution alternatives were bounded.");
		return List.copyOf(result);
	}

	/** Neutral flow configuration that visibly distinguishes loop forms. */
	private String configuredFlow(String id, GraphNodeMeaning node) {
		List<String> settings = new ArrayList<>();
		// Only these four port names, in this fixed order, and only those the node declares as
		// inputs.
		for (String port : List.of("iterations", "ticks", "count", "duration")) {
			if (node.definition().inputs().containsKey(port)) {
				var value = inputExpression(id, port);
				settings.add(port + "=" + value.label());
			}
		}
		return settings.isEmpty() ? "" : " (" + String.join(", ", settings) + ")";
	}

	private GraphSelectionAnalysis.Expression inputExpression(String id, String port) {
		// Recomputes all of the node's inputs with a fresh stack. The UNKNOWN fallback covers
		// ports that are undeclared or exec.
		return inputs(id, new HashSet<>(), 0).getOrDefault(port,
				new GraphSelectionAnalysis.Expression("", port, GraphNodeMeaning.Operation.UNKNOWN,
						port, Map.of(), false));
	}

	private boolean execution(E edge) {
		return "exec".equals(meaning(edge.fromNode()).definition().outputs().get(edge.fromPort()));
	}

	private void notice(String code, String detail) {
		// The first notice for a given code and detail wins; later duplicates are ignored.
		notices.putIfAbsent(code + ":" + detail, new GraphSelectionAnalysis.Notice(code, detail));
	}

	/**
	 * Immutable per queued state; conditions, steps and visited are copied before a successor
	 * state is built.
	 */
	private record PathState(String node, List<GraphSelectionAnalysis.Condition> conditions,
							 List<String> steps, Set<String> visited) {}
}
