package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** Exposes where a propeller's force acts and in which direction. */
public interface PropellerForceGeometry {
    Vec3 propellerForcePosition();

    Vec3 propellerForceDirection();

    /**
     * NaN means no known maximum; test with Double.isNaN, since NaN never compares equal.
     */
    default double maximumPropellerThrust() {
        return Double.NaN;
    }
}
