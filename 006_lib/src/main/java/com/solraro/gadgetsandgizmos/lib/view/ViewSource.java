package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.world.entity.Entity;

/** A source of a controllable view. */
public interface ViewSource {
    /**
     * Only the pose, view control and availability must be implemented; the other members have
     * defaults.
     */
    ViewPose viewPose(float partialTick);

    /** Aspect-aware variant; by default ignores the aspect. */
    default ViewPose viewPose(float partialTick, double squareAspect) {
        return viewPose(partialTick);
    }

    /** Applies yaw, pitch and roll deltas. */
    void controlView(double yaw, double pitch, double roll);

    /**
     * Does nothing unless overridden.
     */
    default void setViewControlled(boolean controlled) {}

    /** Per-frame view effects; no-op by default. */
    default void updateViewEffects(float partialTick) {}

    boolean isViewAvailable();

    /** Entity tied to this view, or null by default. */
    default Entity viewEntity() { return null; }
}
