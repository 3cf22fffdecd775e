/*
 * Holds a camera pose. The stored orientation is a normalized copy, and the field of view is kept
 * between 5 and 120, with a non-finite value becoming 70.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** A virtual camera pose. The orientation rotates local -Z toward the view direction. */
public record ViewPose(Vec3 position, Quaterniondc orientation, double fov) {
    public ViewPose {
        orientation = new Quaterniond(orientation).normalize();
        fov = Double.isFinite(fov) ? Math.clamp(fov, 5.0, 120.0) : 70.0;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored rotation through it.
     */
    @Override public Quaterniondc orientation() { return new Quaterniond(orientation); }

    public Vec3 forward() {
        // For example, the identity orientation leaves (0, 0, -1) unchanged, so forward is -Z.
        Vector3d forward = orientation.transform(new Vector3d(0.0, 0.0, -1.0));
        return new Vec3(forward.x, forward.y, forward.z);
    }
}
