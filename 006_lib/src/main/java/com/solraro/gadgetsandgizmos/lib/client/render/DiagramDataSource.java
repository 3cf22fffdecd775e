package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.List;

/// Client-readable force payload for one node's floating diagram.
public interface DiagramDataSource {

    /// Total simulated mass.
    double mass();

    /**
     * Each entry carries its own application point and group.
     */
    List<? extends DiagramForceData> forces();
}
