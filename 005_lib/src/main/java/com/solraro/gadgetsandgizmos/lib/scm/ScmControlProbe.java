package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/**
 * One actuator a ship controller found on a block and may drive: it takes a control value between
 * minControl and maxControl, acts at a point along a direction of the block's frame, and reports
 * what it does now.
 */
public interface ScmControlProbe {
    String adapterId();

    String displayName();

    /** Actuators of one group are driven together (by default each stands alone). */
    default String controlGroupId() {
        return adapterId();
    }

    /** Whether, when this probe is found, the generic fallback probes of the block are skipped. */
    default boolean suppressesFallbackProbes() {
        return false;
    }

    /** Whether maximumForce tells the force the actuator gives at full control. */
    default boolean hasForceModel() {
        return false;
    }

    default double minControl() {
        return -1.0;
    }

    default double maxControl() {
        return 1.0;
    }

    default boolean isAvailable() {
        return true;
    }

    /** How long the actuator takes to follow a new control value. */
    default double responseTimeSeconds() {
        return 0.0;
    }

    default double maximumForce() {
        return 0.0;
    }

    void apply(double control);

    /** Gives control back to the block's own logic. */
    default void restore() {
    }

    Reading read();

    Vec3 localEffectPosition();

    Vec3 localEffectDirection();

    /** What the actuator does now: its speed (rpm, 0 when it has none), output and whether it acts. */
    record Reading(double rpm, double output, boolean active) {
    }
}
