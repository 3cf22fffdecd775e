/*
 * Graph node that reads statistics from the host's ComputeClusterStats service and outputs them as
 * "clusters" and "total" maps.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.control.ComputeClusterStats;

import java.util.Map;

public final class ComputeClusterGraphNodes {
    private ComputeClusterGraphNodes() {}

    public static Map<String, GraphValue> execute(GraphExecutionContext context, Map<String, GraphValue> inputs) {
        // With no service registered, an empty map is used, so both outputs are built from a null
        // lookup value.
        Map<String, Object> stats = context.service(ComputeClusterStats.SERVICE)
                .map(ComputeClusterStats.Source::computeClusterStatistics)
                .orElse(Map.of());
        return Map.of(
                "clusters", GraphValue.map(ComputeClusterStats.map(stats.get("clusters"))),
                "total", GraphValue.map(ComputeClusterStats.map(stats.get("total"))));
    }
}
