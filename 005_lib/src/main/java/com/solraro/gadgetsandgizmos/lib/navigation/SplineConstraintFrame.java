package com.solraro.gadgetsandgizmos.lib.navigation;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;

/** The orientation frames spline constraints and docking connectors are described in. */
public final class SplineConstraintFrame {
    private SplineConstraintFrame() {
    }

    /**
     * The rotation that maps local +Z to the facing and local +Y to the up vector made
     * perpendicular to it. When up is missing or parallel to the facing, world up is used, or
     * north (-Z) when the facing is vertical. A degenerate facing gives the identity.
     */
    public static Quaterniond orientation(Vec3 facing, Vec3 up) {
        Vec3 forward = unit(facing);
        if (forward.lengthSqr() == 0.0) return new Quaterniond();
        Vec3 upward = perpendicular(up, forward);
        if (upward.lengthSqr() == 0.0) {
            upward = perpendicular(Math.abs(forward.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(0, 0, -1), forward);
        }
        Vec3 right = upward.cross(forward);
        return new Matrix3d(
                right.x, right.y, right.z,
                upward.x, upward.y, upward.z,
                forward.x, forward.y, forward.z).getNormalizedRotation(new Quaterniond());
    }

    private static Vec3 perpendicular(Vec3 value, Vec3 forward) {
        if (value == null) return Vec3.ZERO;
        return unit(value.subtract(forward.scale(value.dot(forward))));
    }

    private static Vec3 unit(Vec3 value) {
        if (value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)
                || value.lengthSqr() < 1.0E-12) return Vec3.ZERO;
        return value.normalize();
    }
}
