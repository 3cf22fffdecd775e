package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** A controlled part that can apply force directly to a containing physics body. */
public interface VectorThrustReceiver {
    /** Thrust cone angle in degrees; zero by default. */
    default double controllerThrustConeDegrees() {
        return 0;
    }

    /**
     * Force is keyed by controller id. Releasing with the same id ends only that controller's
     * force.
     */
    void applyVectorControllerForce(String controllerId, Vec3 planeForce);

    void releaseVectorControllerForce(String controllerId);
}
