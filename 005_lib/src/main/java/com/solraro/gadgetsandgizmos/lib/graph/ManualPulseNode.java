/*
 * Defines a manual pulse node with no inputs and one exec output, and names its event
 * manual_pulse:<nodeId>.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;

public final class ManualPulseNode {
	private ManualPulseNode() {
	}

	public static GraphNodeDefinition definition(String namespace) {
		return new GraphNodeDefinition(namespace + ":generate_pulse", "events",
			Map.of(), Map.of("exec", "exec"), false);
	}

	public static String event(String nodeId) {
		return "manual_pulse:" + nodeId;
	}
}
