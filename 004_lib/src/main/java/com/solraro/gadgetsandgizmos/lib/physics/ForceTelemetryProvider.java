/*
 * Lets an object report the forces it applies, each with its ForceGroup, application point and
 * vector.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public interface ForceTelemetryProvider {
    List<Force> forceTelemetry();

    record Force(ForceGroup group, Vec3 point, Vec3 force) {
    }
}
