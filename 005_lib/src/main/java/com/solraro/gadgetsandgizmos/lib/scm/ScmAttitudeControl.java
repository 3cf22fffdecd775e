/*
 * Holds a craft's full orientation as a Target of forward and up vectors and reports the
 * correction toward it. capture records the current mount orientation. resolve starts from that,
 * or from a hold's baseline, and imposes each pitch and roll angle hold. sample compares the live
 * rotation with the target to give error and rate vectors for a ScmAdaptiveStateModel.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class ScmAttitudeControl {
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    private ScmAttitudeControl() {
    }

    public record Target(Vec3 forward, Vec3 up) {
        public Target {
            // Null or non-finite vectors become zero, forward defaults to -Z, and up is made
            // perpendicular to forward. If up is parallel or missing, world up is used unless
            // forward is steep (|y| ≥ 0.9), in which case +Z is used.
            forward = finite(forward).normalize();
            if (forward.lengthSqr() < 1.0e-12D) forward = new Vec3(0.0D, 0.0D, -1.0D);
            up = finite(up).subtract(forward.scale(finite(up).dot(forward))).normalize();
            if (up.lengthSqr() < 1.0e-12D) {
                Vec3 reference = Math.abs(forward.y) < 0.9D
                    ? WORLD_UP
                    : new Vec3(0.0D, 0.0D, 1.0D);
                up = reference.subtract(forward.scale(reference.dot(forward))).normalize();
            }
        }

        public Quaterniond rotation() {
            Vec3 right = forward.cross(up);
            Vec3 back = forward.scale(-1.0D);
            // JOML fills a Matrix3d column by column, so right, up and back become the images of
            // local X, Y and Z. The rotation therefore maps local -Z to forward and +Y to up,
            // matching fromRotation.
            return new Matrix3d(
                right.x, right.y, right.z,
                up.x, up.y, up.z,
                back.x, back.y, back.z).getNormalizedRotation(new Quaterniond());
        }

        public Vec3 pole() {
            // World up expressed in the target's local axes.
            return transform(rotation().conjugate(), WORLD_UP);
        }
    }

    public static Target capture(Quaterniondc bodyRotation, ScmOrientation frame) {
        return fromRotation(new Quaterniond(bodyRotation).mul(frame.rotation()).normalize());
    }

    public static Target resolve(Target captured, List<ScmAngleControl.Hold> angles) {
        Quaterniond rotation = captured == null ? null : captured.rotation();
        if (rotation == null) {
            // Without a captured target, the first non-yaw hold's baseline seeds the rotation; yaw
            // holds never contribute here.
            for (ScmAngleControl.Hold angle : angles) {
                if (angle.axis() != ScmAngleControl.Axis.YAW) {
                    rotation = angle.baselineRotation();
                    break;
                }
            }
        }
        if (rotation == null) return null;
        // All pitch holds apply before any roll hold, each rebuilding the rotation from the
        // previous result, so a later hold on the same axis overrides an earlier one.
        for (ScmAngleControl.Axis axis : List.of(ScmAngleControl.Axis.PITCH, ScmAngleControl.Axis.ROLL)) {
            for (ScmAngleControl.Hold angle : angles) {
                if (angle.axis() == axis) rotation = angle.targetRotation(rotation);
            }
        }
        return fromRotation(rotation);
    }

    public static Feedback sample(Target target, Quaterniondc bodyRotation, ScmOrientation frame,
        Vec3 angularVelocity) {
        Quaterniond rotation = new Quaterniond(bodyRotation).mul(frame.rotation()).normalize();
        Quaterniond desired = target.rotation();
        // The local vector that the target maps to world up, carried by the current rotation. It
        // equals world up when the craft differs from the target only by a turn about world up.
        Vec3 pole = transform(rotation, transform(new Quaterniond(desired).conjugate(), WORLD_UP));
        Quaterniond difference = new Quaterniond(desired).mul(new Quaterniond(rotation).conjugate());
        Vec3 preferred = new Vec3(difference.x, difference.y, difference.z)
            .scale(difference.w < 0.0D ? -1.0D : 1.0D);
        Vec3 error = ScmControlAxes.uprightError(pole, WORLD_UP, preferred);
        Vec3 rate = finite(angularVelocity);
        // Spin about world up is removed from the rate, so heading changes count neither against
        // it nor against reached.
        rate = rate.subtract(WORLD_UP.scale(rate.dot(WORLD_UP)));
        return new Feedback(error, rate);
    }

    public record Feedback(Vec3 errorRadians, Vec3 rateRadians) {
        public Vec3 acceleration(ScmAdaptiveStateModel model, double strength) {
            return model == null ? Vec3.ZERO : model.angularFeedback(errorRadians, rateRadians, strength);
        }

        public Vec3 acceleration(ScmAdaptiveStateModel model, double strength, ScmPidController controller) {
            return model == null ? Vec3.ZERO : model.angularFeedback(errorRadians, rateRadians, strength, controller);
        }

        public boolean reached(double toleranceDegrees, double rateTolerance) {
            return errorRadians.length() <= Math.toRadians(Math.max(0.0D, toleranceDegrees))
                && rateRadians.length() <= Math.max(0.0D, rateTolerance);
        }
    }

    private static Target fromRotation(Quaterniondc rotation) {
        return new Target(transform(rotation, new Vec3(0.0D, 0.0D, -1.0D)),
            transform(rotation, WORLD_UP));
    }

    private static Vec3 transform(Quaterniondc rotation, Vec3 val) {
        Vector3d res = rotation.transform(new Vector3d(val.x, val.y, val.z));
        return new Vec3(res.x, res.y, res.z);
    }

    private static Vec3 finite(Vec3 val) {
        return val != null && Double.isFinite(val.x) && Double.isFinite(val.y)
            && Double.isFinite(val.z) ? val : Vec3.ZERO;
    }
}
