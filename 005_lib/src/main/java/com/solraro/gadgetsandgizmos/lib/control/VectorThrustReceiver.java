/*
 * Lets a directed actuator take part in controller thrust: it applies a keyed directionAndPower
 * vector and releases it later by the same key, and by default it reports a zero cone and no
 * delegation.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** Optional participation surface for directed actuators such as thrusters. */
public interface VectorThrustReceiver {
    default double controllerThrustConeDegrees() { return 0D; }
    /** Whether controller thrust commands are handled by another authority. */
    default boolean controllerThrustDelegated() { return false; }
    void applyVectorControllerForce(String key, Vec3 directionAndPower);
    void releaseVectorControllerForce(String key);
}
