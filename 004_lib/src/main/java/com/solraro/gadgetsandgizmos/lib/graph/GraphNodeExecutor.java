/*
 * Evaluates one node: given its execution context and its resolved input values by port name, it
 * returns the output values by port name.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;

@FunctionalInterface
public interface GraphNodeExecutor {
    Map<String, GraphValue> execute(GraphExecutionContext context, Map<String, GraphValue> inputs);
}
