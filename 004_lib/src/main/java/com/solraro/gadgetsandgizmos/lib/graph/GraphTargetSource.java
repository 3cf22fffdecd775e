/*
 * Supplies the current list of graph values offered as targets.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.List;

@FunctionalInterface
public interface GraphTargetSource {
    List<GraphValue> targets();
}
