/*
 * Contract for directly driving one thruster nozzle: it reports force geometry and thrust, accepts
 * a thrust magnitude, and can restore itself.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** Direct control for a thruster nozzle. */
public interface NozzleControl {
    String id();
    Vec3 forceDirection();
    Vec3 forcePosition();
    double maximumThrust();
    double currentThrust();
    boolean active();
    void apply(double thrustMagnitude);
    void restore();
}
