/*
 * Works out how a connector frame must turn to match a dock frame, and rotates directions by that
 * turn. Each frame is a quaternion built by SplineConstraintFrame.orientation from a facing and an
 * up vector. The roll-step overloads first replace the target up with nearestTargetUp, which is
 * the target frame rolled about its facing by whole steps to sit nearest the current roll. They
 * then hand off to the plain overloads, where alignedDirection applies the axis-angle result of
 * alignmentError. Scoring and facingError work only on vectors. Any null, non-finite or near-zero
 * vector becomes zero through unit, which makes results fall back to zero or to a rejected score.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import com.solraro.gadgetsandgizmos.lib.navigation.SplineConstraintFrame;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Orientation rules for docking: rotation errors between connector frames,
 * roll snapping to the nearest allowed target up, and candidate scoring.
 */
public final class ScmDockingOrientation {
    /**
     * 360 / 45 gives 8 whole steps, so this value passes the step check in nearestTargetUp.
     */
    public static final double ROLL_STEP_DEGREES = 45.0;

    private ScmDockingOrientation() {
    }

    public static Vec3 alignedDirection(
            Vec3 direction,
            Vec3 currentFacing,
            Vec3 currentUp,
            Vec3 targetFacing,
            Vec3 targetUp,
            double rollStepDegrees
    ) {
        return alignedDirection(
                direction,
                currentFacing,
                currentUp,
                targetFacing,
                nearestTargetUp(currentFacing, currentUp, targetFacing, targetUp, rollStepDegrees)
        );
    }

    public static Vec3 alignmentError(
            Vec3 currentFacing,
            Vec3 currentUp,
            Vec3 targetFacing,
            Vec3 targetUp,
            double rollStepDegrees
    ) {
        return alignmentError(
                currentFacing,
                currentUp,
                targetFacing,
                nearestTargetUp(currentFacing, currentUp, targetFacing, targetUp, rollStepDegrees)
        );
    }

    /**
     * Chooses the target up, rolled about the target facing in whole roll steps,
     * that is closest to the current roll.
     */
    public static Vec3 nearestTargetUp(
            Vec3 currentFacing,
            Vec3 currentUp,
            Vec3 targetFacing,
            Vec3 targetUp,
            double rollStepDegrees
    ) {
        // The step must split a full turn into a whole count from 1 to 360. For example, 45 gives
        // 8 and passes, 7 gives 51.43 and throws, 0.5 gives 720 and throws, and 0 gives infinity
        // and throws.
        double stepCount = 360.0 / rollStepDegrees;
        if (!Double.isFinite(stepCount)
                || stepCount < 1.0
                || stepCount > 360.0
                || Math.abs(stepCount - Math.rint(stepCount)) > 1.0e-8) {
            throw new IllegalArgumentException("The roll step must divide 360 degrees into at most 360 steps");
        }
        Vec3 requestedFacing = unit(currentFacing);
        Vec3 requestedUp = unit(targetUp);
        // With either facing degenerate no frame can be built, so the normalized target up comes
        // back unchanged, or zero if that is degenerate too.
        if (requestedFacing.lengthSqr() == 0.0 || unit(targetFacing).lengthSqr() == 0.0) {
            return requestedUp;
        }
        Quaterniond current = SplineConstraintFrame.orientation(currentFacing, currentUp);
        Quaterniond target = SplineConstraintFrame.orientation(targetFacing, targetUp);
        // Forms target⁻¹·current, the current frame as seen from the target frame. Its z and w
        // parts hold the twist about the local z axis, which is the axis rotateZ rolls about
        // below.
        Quaterniond rollErrorRotation = new Quaterniond(target).conjugate().mul(current);
        double stepRadians = Math.toRadians(rollStepDegrees);
        // The twist angle 2·atan2(z, w) is rounded to the nearest whole step, with ties going to
        // even. For example, a 100° twist with 45° steps gives 2.22, which rounds to 2 and yields
        // 90°.
        double rollAngle = Math.rint(2.0 * Math.atan2(rollErrorRotation.z, rollErrorRotation.w) / stepRadians)
                * stepRadians;
        // Rotate the target frame by the snapped roll and take its local up.
        Vector3d snappedUp = target.rotateZ(rollAngle).transform(new Vector3d(0.0, 1.0, 0.0));
        return new Vec3(snappedUp.x, snappedUp.y, snappedUp.z);
    }

    /**
     * Returns a unit vector. A degenerate direction yields zero.
     */
    public static Vec3 alignedDirection(
            Vec3 direction,
            Vec3 currentFacing,
            Vec3 currentUp,
            Vec3 targetFacing,
            Vec3 targetUp
    ) {
        Vec3 error = alignmentError(currentFacing, currentUp, targetFacing, targetUp);
        double angle = error.length();
        // Below this angle there is no real turn, so only normalization is applied.
        if (angle <= 1.0e-12) {
            return unit(direction);
        }
        Vec3 axis = error.scale(1.0 / angle);
        double cosine = Math.cos(angle);
        // Rodrigues rotation: v·cosθ + (k×v)·sinθ + k(k·v)(1−cosθ), where k is the unit axis and θ
        // is the error length. The direction is normalized only after rotating.
        Vec3 rotated = direction.scale(cosine)
                .add(axis.cross(direction).scale(Math.sin(angle)))
                .add(axis.scale(axis.dot(direction) * (1.0 - cosine)));
        return unit(rotated);
    }

    /**
     * @return axis-angle vector from the current connector frame to the desired
     *         docked frame. Its magnitude is the rotation angle in radians.
     */
    public static Vec3 alignmentError(Vec3 currentFacing, Vec3 currentUp, Vec3 targetFacing, Vec3 targetUp) {
        // Either facing degenerate means no defined frame, so no correction is asked for.
        if (unit(currentFacing).lengthSqr() == 0.0 || unit(targetFacing).lengthSqr() == 0.0) {
            return Vec3.ZERO;
        }
        Quaterniond current = SplineConstraintFrame.orientation(currentFacing, currentUp);
        Quaterniond target = SplineConstraintFrame.orientation(targetFacing, targetUp);
        // target·current⁻¹ is the world-frame rotation that carries the current frame onto the
        // target.
        Quaterniond error = target.mul(current.conjugate()).normalize();
        // q and −q are the same rotation. Forcing w ≥ 0 picks the short way round, so the angle
        // stays within π.
        if (error.w < 0.0) {
            error.mul(-1.0);
        }
        double vectorLength = Math.sqrt(error.x * error.x + error.y * error.y + error.z * error.z);
        if (vectorLength < 1.0e-9) {
            return Vec3.ZERO;
        }
        // For 90° about y, q = (0, 0.707, 0, 0.707), so atan2 gives 45° and the angle is 90°. The
        // result is (0, π/2, 0).
        double angle = 2.0 * Math.atan2(vectorLength, Math.max(0.0, error.w));
        return new Vec3(error.x, error.y, error.z).scale(angle / vectorLength);
    }

    /**
     * Scores how well a connector matches a dock; higher is better. A mismatch
     * between the connector's inclination relative to the ship up and the dock
     * facing's world inclination weighs most.
     */
    public static double score(
            Vec3 alignmentEntity,
            Vec3 approachEntity,
            Vec3 shipUp,
            Vec3 alignmentTarget,
            Vec3 approachTarget
    ) {
        Vec3 alignment = unit(alignmentEntity);
        Vec3 approach = unit(approachEntity);
        Vec3 worldUp = unit(shipUp);
        Vec3 docking = unit(alignmentTarget);
        Vec3 dockingUp = unit(approachTarget);
        // Lacking any required vector, the candidate gets negative infinity so that any valid
        // candidate beats it. A zero approach only drops its own term.
        if (alignment.lengthSqr() == 0.0 || worldUp.lengthSqr() == 0.0 || docking.lengthSqr() == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        double inclinationDelta = Math.abs(alignment.dot(worldUp) - docking.y);
        // The best score is 0.75: no inclination mismatch, alignment equal to the dock facing
        // (+0.5) and approach equal to the dock up (+0.25). Each unit of inclination mismatch
        // costs 4.
        return -4.0 * inclinationDelta + 0.5 * alignment.dot(docking) + 0.25 * approach.dot(dockingUp);
    }

    /**
     * Returns the cross product as the turn axis. In the normal case it is not normalized, and its
     * length is the sine of the angle between the facings.
     */
    public static Vec3 facingError(Vec3 currentFacing, Vec3 currentUp, Vec3 targetFacing) {
        Vec3 current = unit(currentFacing);
        Vec3 target = unit(targetFacing);
        if (current.lengthSqr() == 0.0 || target.lengthSqr() == 0.0) {
            return Vec3.ZERO;
        }
        Vec3 hinge = current.cross(target);
        // Both tests must hold. With dot below −0.98 the second one is the tighter, so the
        // fallback applies only when the sine is under 0.01.
        if (current.dot(target) < -0.98 && hinge.lengthSqr() < 1.0e-4) {
            // Nearly opposite facings give no usable cross product; use the
            // current up, projected off the facing, as the hinge.
            Vec3 up = unit(currentUp);
            hinge = up.subtract(current.scale(up.dot(current)));
            // If up lies along the facing, the projection is zero and the tiny cross product is
            // returned instead.
            if (hinge.lengthSqr() > 1.0e-12) {
                return hinge.normalize();
            }
        }
        return hinge;
    }

    /**
     * Callers detect degenerate input by testing lengthSqr() == 0 on the result. That covers null,
     * NaN, infinite and length ≤ 1e-6.
     */
    private static Vec3 unit(Vec3 source) {
        if (source == null || !Double.isFinite(source.x) || !Double.isFinite(source.y) || !Double.isFinite(source.z)
                || source.lengthSqr() <= 1.0e-12) {
            return Vec3.ZERO;
        }
        return source.normalize();
    }
}
