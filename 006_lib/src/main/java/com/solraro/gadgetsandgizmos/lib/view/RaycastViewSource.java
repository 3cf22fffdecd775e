package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Set;

/** View source supporting view raycasts and crosshair interaction. */
public interface RaycastViewSource extends ViewSource {
    ViewRaycast.Result castViewRay();

    /**
     * Default reach is 64, with an empty filter set and the flag off.
     */
    default double interactionRange() { return 64.0; }
    default ViewRaycast.Filter interactionFilter() {
        return new ViewRaycast.Filter(Set.of(), false);
    }
}
