package com.solraro.gadgetsandgizmos.lib.graph.explain;

import com.solraro.gadgetsandgizmos.lib.graph.GraphModel;

/**
 * Supplies scene-specific meanings while leaving the graph and analyser core
 * runtime-neutral. The returned meaning describes only graph IDs, ports,
 * literals, facts and execution roles.
 */
@FunctionalInterface
public interface GraphSemanticProvider<N extends GraphModel.Node> {
	/**
	 * @return the node's meaning, or {@code null} when it is unknown, in which
	 * case the analyser treats the node as an {@code UNKNOWN} operation
	 */
	GraphNodeMeaning describe(N node);
}
