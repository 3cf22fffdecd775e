/*
 * Computes angle-hold feedback for a rigid body: for one axis it yields a world direction, an
 * angle error in radians and a rate about that direction. The static sample measures attitude
 * directly in the given frame. capture instead builds a Hold whose baseline is either the identity
 * or the body's current frame rotation, and Hold.sample measures attitude relative to that
 * baseline, keeping the previous Euler reading so it can pick a continuous branch. Both paths
 * share the private feedback routine, and Feedback either turns its result into an acceleration
 * through an adaptive model or tests whether the target is reached.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** SCM-frame angle hold state and per-axis angle feedback. */
public final class ScmAngleControl {
    private ScmAngleControl() {
    }

    public enum Mode {
        FREE,
        ANGLE;

        public static Mode fromId(String id) {
            // Any other id, including null, falls back to FREE.
            return "angle".equalsIgnoreCase(id) ? ANGLE : FREE;
        }

        public static List<String> options() {
            return List.of("Free", "Angle");
        }
    }

    public enum Reference {
        NORTH_RELATIVE,
        CURRENT_VECTOR;

        public static Reference fromId(String id) {
            // Ids match the labels from options(); null or unknown ids give NORTH_RELATIVE.
            return "Current Vector".equalsIgnoreCase(id) ? CURRENT_VECTOR : NORTH_RELATIVE;
        }

        public static List<String> options() {
            return List.of("North Relative", "Current Vector");
        }
    }

    public enum Axis {
        PITCH(90.0),
        YAW(360.0),
        ROLL(360.0);

        private final double limit;

        Axis(double limit) {
            this.limit = limit;
        }

        public double limit() {
            return limit;
        }

        public double clamp(double degrees) {
            // NaN and infinities become 0; for example PITCH clamps 120 to 90, while YAW keeps
            // -200.
            return Double.isFinite(degrees) ? Math.clamp(degrees, -limit, limit) : 0.0;
        }
    }

    public static Hold capture(Axis axis, double targetDegrees, Reference reference, Quaterniondc bodyRotation,
            ScmOrientation frame) {
        Quaterniond rotation = new Quaterniond(bodyRotation).mul(frame.rotation()).normalize();
        Reference selected = reference == null ? Reference.NORTH_RELATIVE : reference;
        // With CURRENT_VECTOR the relative rotation starts as the identity; with NORTH_RELATIVE it
        // equals the absolute rotation.
        Quaterniond baseline = selected == Reference.CURRENT_VECTOR ? rotation : new Quaterniond();
        Quaterniond relative = new Quaterniond(baseline).conjugate().mul(rotation);
        // The first prev reading is taken in the same canonical frame that Hold.sample uses, so
        // the first branch comparison starts from a consistent value.
        return new Hold(axis, axis.clamp(targetDegrees), selected, baseline,
                ScmAttitude.measure(relative, ScmOrientation.fromMount(null, null)));
    }

    public static Feedback sample(Axis axis, double targetDegrees, Quaterniondc bodyRotation, ScmOrientation frame,
            Vec3 angularVelocity) {
        ScmAttitude attitude = ScmAttitude.measure(bodyRotation, frame);
        return feedback(axis, targetDegrees, bodyRotation, frame, angularVelocity, attitude);
    }

    private static Feedback feedback(Axis axis, double targetDegrees, Quaterniondc bodyRotation, ScmOrientation frame,
            Vec3 angularVelocity, ScmAttitude attitude) {
        double heading = Math.toRadians(attitude.yaw());
        Vector3d forward = new Quaterniond(bodyRotation).mul(frame.rotation()).transform(new Vector3d(0.0, 0.0, -1.0));
        Vec3 direction = switch (axis) {
            // This horizontal axis is perpendicular to the heading vector used for the roll rate
            // below, since their dot product is cos·sin − sin·cos = 0.
            case PITCH -> new Vec3(Math.cos(heading), 0.0, Math.sin(heading));
            case YAW -> new Vec3(0.0, 1.0, 0.0);
            case ROLL -> new Vec3(forward.x, forward.y, forward.z).normalize();
        };
        double current = switch (axis) {
            case PITCH -> attitude.pitch();
            // Yaw is read with the opposite sign to attitude.yaw(), so the target and the error
            // use that sign convention.
            case YAW -> -attitude.yaw();
            case ROLL -> attitude.roll();
        };
        // The target is clamped to the axis limit before subtracting, so an out-of-range target is
        // held at the limit.
        double error = ScmRotaryAngles.wrap(Math.toRadians(axis.clamp(targetDegrees) - current));
        Vec3 velocity = angularVelocity == null ? Vec3.ZERO : angularVelocity;
        double rate = velocity.dot(direction);
        double cosine = Math.cos(Math.toRadians(attitude.pitch()));
        // Near pitch ±90 the cosine is almost 0 and the division would blow up, so the raw
        // projection onto direction is kept there.
        if (axis != Axis.PITCH && Math.abs(cosine) > 1.0e-6) {
            // The velocity component along the horizontal heading is divided by cos(pitch) to get
            // the roll rate. The yaw rate is the vertical component minus the part of that roll
            // rate projected onto vertical through forward.y.
            double rollRate = velocity.dot(new Vec3(Math.sin(heading), 0.0, -Math.cos(heading))) / cosine;
            rate = axis == Axis.ROLL ? rollRate : velocity.y - forward.y * rollRate;
        }
        // A non-finite rate becomes 0, so a bad velocity gives no damping term.
        return new Feedback(direction, error, Double.isFinite(rate) ? rate : 0.0);
    }

    /** Persistent body-frame angle being held and the previous branch used to keep Euler readout continuous. */
    public static final class Hold {
        private final Axis axis;
        private final double targetDegrees;
        private final Reference reference;
        private final Quaterniond baseline;
        /**
         * This is the only mutable field, and each sample overwrites it.
         */
        private ScmAttitude prev;

        private Hold(Axis axis, double targetDegrees, Reference reference, Quaterniondc baseline,
                ScmAttitude prev) {
            this.axis = axis;
            this.targetDegrees = targetDegrees;
            this.reference = reference;
            // The baseline is copied and normalized, so its conjugate in sample is its inverse.
            this.baseline = new Quaterniond(baseline).normalize();
            this.prev = prev;
        }

        public Reference reference() {
            return reference;
        }

        public Feedback sample(Quaterniondc bodyRotation, ScmOrientation frame, Vec3 angularVelocity) {
            Quaterniond inverse = new Quaterniond(baseline).conjugate();
            Quaterniond relative = new Quaterniond(inverse).mul(bodyRotation).mul(frame.rotation()).normalize();
            ScmOrientation canonical = ScmOrientation.fromMount(null, null);
            ScmAttitude measured = measure(relative, canonical);
            // An Euler triple (p, y, r) has the equivalent form (180−p, y+180, r+180). Both forms
            // are unwrapped near prev, and the closer one by squared distance is kept. For
            // example, with prev (100, 190, 180) and measured (80, 10, 0), the second form gives
            // (100, 190, 180), which is at distance 0 and wins, so the reading does not flip.
            ScmAttitude first = near(measured, prev);
            ScmAttitude second = near(new ScmAttitude(
                    180.0 - measured.pitch(),
                    measured.yaw() + 180.0,
                    measured.roll() + 180.0), prev);
            prev = distance(first, prev) <= distance(second, prev) ? first : second;
            // The world angular velocity is rotated into the baseline frame so that it matches
            // relative.
            Vec3 velocity = transform(inverse, angularVelocity == null ? Vec3.ZERO : angularVelocity);
            // Passing prev rather than measured makes the error use the continuous reading.
            Feedback res = feedback(axis, targetDegrees, relative, canonical, velocity, prev);
            // Only the axis is rotated back to world by the baseline, because the error and the
            // rate are scalars.
            return new Feedback(transform(baseline, res.axis()), res.errorRadians(), res.rateRadians());
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Axis", axis.name());
            tag.putDouble("Angle", targetDegrees);
            tag.putString("Reference",
                    reference == Reference.CURRENT_VECTOR ? "Current Vector" : "North Relative");
            tag.putDouble("X", baseline.x);
            tag.putDouble("Y", baseline.y);
            tag.putDouble("Z", baseline.z);
            tag.putDouble("W", baseline.w);
            tag.putDouble("Pitch", prev.pitch());
            tag.putDouble("Yaw", prev.yaw());
            tag.putDouble("Roll", prev.roll());
            return tag;
        }

        public static Optional<Hold> fromTag(CompoundTag tag) {
            if (tag == null || tag.isEmpty())
                return Optional.empty();
            Axis axis;
            try {
                axis = Axis.valueOf(tag.getString("Axis"));
            } catch (IllegalArgumentException err) {
                return Optional.empty();
            }
            double angle = tag.getDouble("Angle");
            Quaterniond baseline = new Quaterniond(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"),
                    tag.getDouble("W"));
            ScmAttitude prev = new ScmAttitude(tag.getDouble("Pitch"), tag.getDouble("Yaw"), tag.getDouble("Roll"));
            // A near-zero quaternion is rejected because normalizing it in the constructor would
            // divide by almost 0.
            if (!Double.isFinite(angle) || !baseline.isFinite() || baseline.lengthSquared() < 1.0e-12
                    || !Double.isFinite(prev.pitch()) || !Double.isFinite(prev.yaw()) || !Double.isFinite(prev.roll()))
                return Optional.empty();
            Reference reference = Reference.fromId(tag.getString("Reference"));
            if (reference == Reference.NORTH_RELATIVE)
                baseline.identity();
            return Optional.of(new Hold(axis, axis.clamp(angle), reference, baseline, prev));
        }

        private ScmAttitude measure(Quaterniondc rotation, ScmOrientation frame) {
            ScmAttitude res = ScmAttitude.measure(rotation, frame);
            // Away from gimbal lock the plain measurement is used. At pitch ±90 yaw and roll
            // cannot be separated, so the previous yaw is kept and roll is taken from the rotation
            // left after removing that yaw and the pitch.
            if (Math.abs(Math.cos(Math.toRadians(res.pitch()))) > 1.0e-6)
                return res;
            Quaterniond bank = new Quaterniond().rotateY(-Math.toRadians(prev.yaw())).rotateX(Math.toRadians(res.pitch()))
                    .conjugate().mul(rotation);
            // The residual rotation is a twist about Z whose angle is 2·atan2(z, w), negated here
            // for the roll sign.
            double roll = Math.toDegrees(ScmRotaryAngles.wrap(-2.0 * Math.atan2(bank.z, bank.w)));
            return new ScmAttitude(res.pitch(), prev.yaw(), roll);
        }

        private static ScmAttitude near(ScmAttitude val, ScmAttitude prev) {
            return new ScmAttitude(near(val.pitch(), prev.pitch()), near(val.yaw(), prev.yaw()),
                    near(val.roll(), prev.roll()));
        }

        private static double near(double val, double prev) {
            // Unwrapping works in radians, so degrees are converted on the way in and on the way
            // out.
            return Math.toDegrees(ScmRotaryAngles.unwrapNear(Math.toRadians(val), Math.toRadians(prev)));
        }

        private static double distance(ScmAttitude val, ScmAttitude prev) {
            double pitch = val.pitch() - prev.pitch();
            double yaw = val.yaw() - prev.yaw();
            double roll = val.roll() - prev.roll();
            // The distance is squared in degrees²; it is only compared, so no square root is
            // needed.
            return pitch * pitch + yaw * yaw + roll * roll;
        }

        private static Vec3 transform(Quaterniondc rotation, Vec3 val) {
            Vector3d res = rotation.transform(new Vector3d(val.x, val.y, val.z));
            return new Vec3(res.x, res.y, res.z);
        }
    }

    public record Feedback(Vec3 axis, double errorRadians, double rateRadians) {
        public Vec3 acceleration(ScmAdaptiveStateModel model) {
            if (model == null)
                return Vec3.ZERO;
            // With a null model the result is zero acceleration. Otherwise the model's scalar
            // acceleration is applied along the feedback axis.
            return axis.scale(model.feedback(axis, true, errorRadians, rateRadians).acceleration());
        }

        public boolean reached(double toleranceDegrees, double rateTolerance) {
            // Negative tolerances count as 0. The angle tolerance is converted to radians (2° ≈
            // 0.0349), but the rate tolerance is compared directly with rateRadians.
            return Math.abs(errorRadians) <= Math.toRadians(Math.max(0.0, toleranceDegrees))
                    && Math.abs(rateRadians) <= Math.max(0.0, rateTolerance);
        }
    }
}
