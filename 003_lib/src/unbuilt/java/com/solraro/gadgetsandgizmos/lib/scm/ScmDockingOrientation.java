/*
 * Compares a connector's facing and up with a dock's, giving rotation errors and a ranking score;
 * unit maps null, non-finite or near-zero inputs to zero, which the methods treat as no error or
 * an unusable candidate.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import com.solraro.gadgetsandgizmos.lib.navigation.SplineConstraintFrame;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Orientation errors and scoring for aligning a ship's connector with a docking target. */
public final class ScmDockingOrientation {
    private ScmDockingOrientation() {}

    public static Vec3 alignmentError(Vec3 connectorFacing, Vec3 connectorUp, Vec3 targetFacing, Vec3 targetUp) { 
        if (unit(connectorFacing).lengthSqr() == 0.0 || unit(targetFacing).lengthSqr() == 0.0) return Vec3.ZERO;
        Quaterniond current = SplineConstraintFrame.orientation(connectorFacing, connectorUp);
        Quaterniond target = SplineConstraintFrame.orientation(targetFacing, targetUp);
        // Target times the inverse of current is the rotation still needed; flipping when w is
        // negative picks the shorter of the two equal quaternions so the angle stays within pi.
        Quaterniond error = target.mul(current.conjugate()).normalize();
        if (error.w < 0.0) error.mul(-1.0);
        double axis = Math.sqrt(error.x * error.x + error.y * error.y + error.z * error.z);
        if (axis < 1.0e-9) return Vec3.ZERO;
        double angle = 2.0 * Math.atan2(axis, Math.max(0.0, error.w));
        // Axis times angle: a 90 degree turn about Y gives axis 0.707, angle pi/2, result (0,
        // pi/2, 0).
        return new Vec3(error.x, error.y, error.z).scale(angle / axis);
    }

    public static double score(Vec3 connectorFacing, Vec3 connectorUp, Vec3 shipUp, Vec3 targetFacing, Vec3 targetUp) { 
        Vec3 facing = unit(connectorFacing); 
        Vec3 top = unit(connectorUp); 
        Vec3 shipTop = unit(shipUp); 
        Vec3 dockFacing = unit(targetFacing); 
        Vec3 dockUp = unit(targetUp); 

        if (facing.lengthSqr() == 0.0 || shipTop.lengthSqr() == 0.0 || dockFacing.lengthSqr() == 0.0) return Double.NEGATIVE_INFINITY;

        // Connector inclination against ship up is matched to the dock facing's world y, weighted
        // 4 so it outweighs facing and roll agreement, which add at most 0.75.
        double desiredFacingInclination = dockFacing.y;
        double actualFacingInclination = facing.dot(shipTop);
        
        return (-4.0 * Math.abs(actualFacingInclination - desiredFacingInclination)) + (0.5 * facing.dot(dockFacing)) + (0.25 * top.dot(dockUp));
    }

    public static Vec3 facingError(Vec3 connectorFacing, Vec3 connectorUp, Vec3 targetFacing) { 
        Vec3 facing = unit(connectorFacing);
        Vec3 desired = unit(targetFacing);
        if (facing.lengthSqr() == 0.0 || desired.lengthSqr() == 0.0) return Vec3.ZERO;

        Vec3 error = facing.cross(desired);
        // Near antiparallel the cross product falls below 0.01 and its direction is unstable, so
        // the part of connector up perpendicular to facing becomes the axis.
        if (facing.dot(desired) < -0.98 && error.lengthSqr() < 1.0e-4) {
            Vec3 up = unit(connectorUp);
            error = up.subtract(facing.scale(up.dot(facing)));
            if (error.lengthSqr() > 1.0e-12) error = error.normalize();
        }

        return error;
    }

    private static Vec3 unit(Vec3 value) { return value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z) || value.lengthSqr() <= 1.0e-12 ? Vec3.ZERO : value.normalize(); }
}
