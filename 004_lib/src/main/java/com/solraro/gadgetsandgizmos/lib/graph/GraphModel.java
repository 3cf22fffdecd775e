/*
 * The neutral shape of a node graph that analysis and editing code reads: nodes with an id and a
 * type, and edges from one node's output port to another node's input port.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.List;

public interface GraphModel<N extends GraphModel.Node, E extends GraphModel.Edge> {
    List<N> nodes();

    List<E> edges();

    interface Node {
        String id();

        /** The node type, a registered {@link GraphNodeDefinition} id. */
        String type();
    }

    interface Edge {
        String id();

        String fromNode();

        String fromPort();

        String toNode();

        String toPort();
    }
}
