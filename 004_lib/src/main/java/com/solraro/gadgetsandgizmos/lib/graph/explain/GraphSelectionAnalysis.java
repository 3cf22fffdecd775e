/*
 * Immutable result records for a selection analysis: a top-level record holding behaviours,
 * boundaries, notices, a selected count and per-node steps, plus nested records for steps,
 * behaviours, expressions, execution paths, conditions, boundaries and notices. Compact
 * constructors copy every list and map into unmodifiable collections, so later changes to a
 * caller's collections do not show through. The copies throw NullPointerException on a null
 * collection, element, key or value. Map copies keep the source map's iteration order, so the
 * analyser's input declaration order is preserved.
 */
package com.solraro.gadgetsandgizmos.lib.graph.explain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Deterministic, Minecraft-agnostic explanation of a selected node set.
 *
 * @param behaviours adapter-neutral behaviour roots in stable node order
 * @param boundaries dependencies crossing the selection edge
 * @param notices conservative diagnostics such as cycles or unsupported facts
 * @param selectedCount number of distinct selected nodes accepted for analysis
 * @param steps stable node-by-node execution records retaining scene-local facts
 */
public record GraphSelectionAnalysis(
		List<Behaviour> behaviours,
		List<Boundary> boundaries,
		List<Notice> notices,
		int selectedCount,
		List<Step> steps) {

	/**
	 * Copies are shallow: nested records stay shared, though each copies its own collections in
	 * turn.
	 */
	public GraphSelectionAnalysis {
		behaviours = List.copyOf(behaviours);
		boundaries = List.copyOf(boundaries);
		notices = List.copyOf(notices);
		steps = List.copyOf(steps);
	}

	/** Constructor for callers that have no step table; steps are derived from the behaviours. */
	public GraphSelectionAnalysis(
			List<Behaviour> behaviours,
			List<Boundary> boundaries,
			List<Notice> notices,
			int selectedCount) {
		// Derived steps have empty predecessor lists, and null behaviours fail here before the
		// copy runs. Empty behaviours give empty steps, as in the analyser's early returns.
		this(behaviours, boundaries, notices, selectedCount, behaviours.stream()
				.map(behaviour -> new Step(behaviour.nodeId(), behaviour.meaning(),
						behaviour.inputs(), List.of(), behaviour.paths()))
				.toList());
	}

	/**
	 * One selected node exactly once. Its execution paths appear only on
	 * behaviour roots; other nodes retain their neutral facts without being
	 * numbered as independent behaviours.
	 */
	public record Step(
			String nodeId,
			GraphNodeMeaning meaning,
			Map<String, Expression> inputs,
			List<String> predecessors,
			List<ExecutionPath> paths) {

		/**
		 * The analyser builds predecessors sorted and deduplicated, and that list order is kept by
		 * the copy.
		 */
		public Step {
			inputs = orderedCopy(inputs);
			predecessors = List.copyOf(predecessors);
			paths = List.copyOf(paths);
		}
	}

	/** Root execution behaviour or terminal action within a selection. */
	public record Behaviour(
			String nodeId,
			GraphNodeMeaning meaning,
			Map<String, Expression> inputs,
			List<ExecutionPath> paths) {

		/**
		 * The analyser fills paths only when the node declares an exec input.
		 */
		public Behaviour {
			inputs = orderedCopy(inputs);
			paths = List.copyOf(paths);
		}
	}

	/** Neutral dataflow expression reachable from a behaviour input. */
	public record Expression(
			String nodeId,
			String port,
			GraphNodeMeaning.Operation operation,
			String label,
			Map<String, Expression> inputs,
			boolean external) {

		/**
		 * Inputs nest recursively. A source outside the selection has external set true and never
		 * carries inputs.
		 */
		public Expression {
			inputs = orderedCopy(inputs);
		}
	}

	/**
	 * One concrete execution path back to an external event or graph entry.
	 * Conditions use the same dataflow expression model as behaviour inputs.
	 */
	public record ExecutionPath(
			String trigger,
			List<Condition> conditions,
			List<String> steps,
			boolean external,
			boolean connected,
			Map<String, Expression> inputs) {

		/**
		 * In the analyser, external is true only when a path stops at an unselected predecessor.
		 * Connected is false when a path ends with no exec predecessor, in a cycle, or at the
		 * depth limit.
		 */
		public ExecutionPath {
			conditions = List.copyOf(conditions);
			steps = List.copyOf(steps);
			inputs = orderedCopy(inputs);
		}
	}

	/** A condition encountered while walking a behaviour back to its event. */
	public record Condition(Expression expression, String outcome) {}

	/** An edge between a selected node and a node outside the selection. */
	public record Boundary(
			String fromNode,
			String fromPort,
			String toNode,
			String toPort,
			boolean execution,
			boolean entering) {}

	/**
	 * The analyser uses the codes selection, topology, port, unsupported, reference, ambiguous,
	 * cycle and limit.
	 */
	public record Notice(String code, String detail) {}

	private static <K, V> Map<K, V> orderedCopy(Map<K, V> map) {
		Map<K, V> copy = new LinkedHashMap<>();
		map.forEach((key, value) -> copy.put(Objects.requireNonNull(key), Objects.requireNonNull(value)));
		return Collections.unmodifiableMap(copy);
	}
}
