package com.solraro.gadgetsandgizmos.lib.view;

/** View source that can report its aim and compute a pose for a given aim. */
public interface PredictedViewSource extends ViewSource {
    ViewRig.State viewAim();
    /**
     * Computes a pose for a given aim rather than the current one.
     */
    ViewPose viewPose(float partialTick, ViewRig.State aim);
}
