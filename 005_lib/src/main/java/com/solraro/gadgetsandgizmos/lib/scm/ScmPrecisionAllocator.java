package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/** The thrust units a precise allocator distributes force and torque over. */
public final class ScmPrecisionAllocator {
    private ScmPrecisionAllocator() {
    }

    /**
     * One unit: its moment arm from the centre of mass, its nominal force (direction and maximum
     * size) and the half-angle in degrees of the cone it can vector within.
     */
    public record Unit(Vec3 momentArm, Vec3 force, double coneDegrees) {
    }
}
