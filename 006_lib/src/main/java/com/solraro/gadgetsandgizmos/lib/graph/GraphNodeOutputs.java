/*
 * Supplies a node's current output values by port name, looked up by node id.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;

@FunctionalInterface
public interface GraphNodeOutputs {
    Map<String, GraphValue> snapshot(String nodeId);
}
