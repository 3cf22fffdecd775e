/*
 * Converts between thrust vectors, gimbal deflection pairs and rotation quaternions for actuators.
 * A deflection pair lives in the x and y of a Vec3 with z at zero, each in [-1,1].
 * gimbalCoordinates derives the pair from a force, and gimbalDirection turns a pair back into a
 * unit direction, both around the same right/up basis. slewCoordinates rate-limits changes to the
 * pair.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class ScmActuatorGeometry {
    private ScmActuatorGeometry() {
    }

    public static Vec3 gimbalCoordinates(Vec3 forward, Vec3 force, double halfAngle) {
        Vec3 axis = forward.normalize();
        double axial = force.dot(axis);
        if (axial <= 1.0e-9D) {
            return Vec3.ZERO;
        }
        // World up is the reference unless forward is within about 2.6° of vertical, where +Z is
        // used and right is flipped; gimbalDirection builds the identical basis.
        Vec3 reference = Math.abs(axis.y) > 0.999D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = axis.cross(reference).normalize();
        if (Math.abs(axis.y) > 0.999D) {
            right = right.scale(-1.0D);
        }
        Vec3 up = right.cross(axis).normalize();
        // Example: forward (0,0,-1) gives right (1,0,0) and up (0,1,0); a force (1,0,-10) at a 45°
        // half angle has denominator 10, so x = -0.1 and y = 0. A zero half angle also returns
        // zero.
        double denominator = axial * Math.tan(Math.toRadians(halfAngle));
        if (denominator <= 1.0e-9D) {
            return Vec3.ZERO;
        }
        return new Vec3(
            Math.clamp(-force.dot(right) / denominator, -1.0D, 1.0D),
            Math.clamp(-force.dot(up) / denominator, -1.0D, 1.0D),
            0.0D);
    }

    public static Vec3 position(ScmGeometryFrame frame, Quaterniondc rotation, Vec3 point) {
        return frame.origin().add(direction(frame, rotation, point.subtract(frame.origin())));
    }

    /**
     * Rotation is applied in the frame's own axes: the vector is projected onto them, transformed,
     * then rebuilt from the same axes.
     */
    public static Vec3 direction(ScmGeometryFrame frame, Quaterniondc rotation, Vec3 direction) {
        Vector3d local = new Vector3d(
            direction.dot(frame.xAxis()),
            direction.dot(frame.yAxis()),
            direction.dot(frame.zAxis()));
        rotation.transform(local);
        return frame.xAxis().scale(local.x).add(frame.yAxis().scale(local.y)).add(frame.zAxis().scale(local.z));
    }

    public static Quaterniond tiltDelta(Vec3 current, Vec3 target) {
        return new Quaterniond().rotationTo(vector(current.normalize()), vector(target.normalize()));
    }

    /**
     * Computed as R(neutral→target)·R(neutral→current)⁻¹, which takes the current shortest-arc
     * tilt to the target one.
     */
    public static Quaterniond tiltDelta(Vec3 neutral, Vec3 current, Vec3 target) {
        Quaterniond from = tiltDelta(neutral, current);
        return tiltDelta(neutral, target).mul(from.invert());
    }

    public static Quaterniond rotaryDelta(Vec3 axis, double currentDegrees, double targetDegrees) {
        if (axis.lengthSqr() <= 1.0e-12D) {
            return new Quaterniond();
        }
        Vec3 normal = axis.normalize();
        // The raw difference is used without wrapping: current 30 and target 90 turn 60° about the
        // axis.
        return new Quaterniond().rotationAxis(Math.toRadians(targetDegrees - currentDegrees), normal.x, normal.y, normal.z);
    }

    public static Vec3 gimbalDirection(Vec3 forward, double x, double y, double halfAngleDegrees) {
        Vec3 normal = forward.normalize();
        // Vec3.normalize returns zero for a near-zero vector, which this test catches.
        if (normal.lengthSqr() <= 1.0e-12D) {
            return Vec3.ZERO;
        }
        Vec3 reference = Math.abs(normal.y) > 0.999D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = normal.cross(reference).normalize();
        if (Math.abs(normal.y) > 0.999D) {
            right = right.scale(-1.0D);
        }
        Vec3 up = right.cross(normal).normalize();
        double tangent = Math.tan(Math.toRadians(Math.min(89.0D, ScmThrustGeometry.coneDegrees(halfAngleDegrees))));
        return normal.subtract(right.scale(coordinate(x) * tangent)).subtract(up.scale(coordinate(y) * tangent)).normalize();
    }

    public static double laggedThrottle(Vec3 requested, Vec3 actualDirection, double maxThrust) {
        if (maxThrust <= 1.0e-9D || requested == null || actualDirection == null) {
            return 0.0D;
        }
        double magnitude = requested.length();
        double length = actualDirection.length();
        if (magnitude <= 1.0e-9D || length <= 1.0e-9D) {
            return 0.0D;
        }
        // Example: requested (0,0,10) against direction (0,0,2) projects to 10; with maxThrust 20
        // the throttle is 0.5.
        double along = requested.dot(actualDirection) / length;
        return along <= 0.0D ? 0.0D : Math.clamp(along / maxThrust, 0.0D, 1.0D);
    }

    public static Vec3 slewCoordinates(Vec3 previous, Vec3 target, double maxStep, double smoothing) {
        if (target == null) return Vec3.ZERO;
        if (previous == null) return target;
        double step = Math.max(0.0D, maxStep);
        // A negative maxStep freezes the pair; non-finite smoothing means no smoothing.
        double blend = Double.isFinite(smoothing) ? Math.clamp(smoothing, 0.0D, 1.0D) : 1.0D;
        return new Vec3(slew(previous.x, target.x, step, blend), slew(previous.y, target.y, step, blend), 0.0D);
    }

    private static double slew(double prev, double target, double step, double blend) {
        // Smoothing scales the gap before the step cap: prev 0, target 1, blend 0.5 and step 0.1
        // give 0.1.
        double delta = (coordinate(target) - coordinate(prev)) * blend;
        return coordinate(coordinate(prev) + Math.clamp(delta, -step, step));
    }

    private static double coordinate(double value) {
        return Double.isFinite(value) ? Math.clamp(value, -1.0D, 1.0D) : 0.0D;
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }
}
