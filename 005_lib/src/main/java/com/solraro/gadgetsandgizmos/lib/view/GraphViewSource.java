/*
 * Contract for a view driven by a graph node. configure receives the per-update ray, filter and
 * aim settings, and graphValue exposes output ports. displayFrame packs this view's reference and
 * control state into a camera-format tag.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import net.minecraft.nbt.CompoundTag;

/** Graph-owned view capability combining normal control and ray sampling. */
public interface GraphViewSource extends ControlledViewSource, RaycastViewSource {
    /**
     * Receives ray limits, filter, mode, orientation, pan, tilt and the tracking flags. Fov and
     * flashlight are not part of it and reach the view through applyViewSettings.
     */
    void configure(double maxRayLength, double raysPerSecond, ViewRaycast.Filter filter, ViewRig.Mode mode, ViewRig.Orientation orientation, double pan, double tilt, boolean autoTracking, boolean lockTarget);

    GraphValue graphValue(String port);
    ViewReference viewReference();

    /** Builds a camera frame holding the source-view reference and the current control state. */
    default CompoundTag displayFrame() {
        var frame = new CompoundTag();
        frame.putString("Format", "camera");
        frame.put("ViewSource", viewReference().toTag());
        frame.put("ViewControls", viewControlState().toTag());
        return frame;
    }
}
