package com.solraro.gadgetsandgizmos.lib.graph.math;

import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;
import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeExecutor;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Map;

/** Shared math graph nodes. The owner supplies the namespace; each node carries its own title and help text. */
public final class MathGraphNodes {
    private MathGraphNodes() {
    }

    /** A math node: its definition, what it computes, the default value of each input, and its display title and description. */
    public record Node(GraphNodeDefinition definition, GraphNodeExecutor executor, Map<String, GraphValue> defaults,
                       String title, String description) {
        public Node {
            defaults = GraphPortOrder.copy(defaults);
        }
    }
}
