/*
 * Holds a craft at a target pitch, yaw or roll angle and turns the gap into a feedback axis, error
 * and rate for a ScmAdaptiveStateModel. A Hold fixes a baseline rotation: identity for
 * north-relative, or the craft's rotation at capture for current-vector. It measures attitude
 * relative to that baseline and remembers the last attitude, so successive readings stay
 * continuous across wraparound and gimbal lock. Hold.sample updates that memory and must run to
 * track motion; targetRotation only reads it. Holds persist through toTag and fromTag.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class ScmAngleControl {
    private ScmAngleControl() {
    }

    public enum Mode {
        FREE,
        ANGLE;

        public static Mode fromId(String id) {
            // Any other id, including null, selects FREE; the option labels match
            // case-insensitively.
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
            return "Current Vector".equalsIgnoreCase(id) ? CURRENT_VECTOR : NORTH_RELATIVE;
        }

        public static List<String> options() {
            return List.of("North Relative", "Current Vector");
        }
    }

    public enum Axis {
        PITCH(360.0D),
        YAW(360.0D),
        ROLL(360.0D);

        private final double limit;

        Axis(double limit) {
            this.limit = limit;
        }

        public double limit() {
            return limit;
        }

        /**
         * Non-finite input becomes 0, so a corrupt target never reaches the controller.
         */
        public double clamp(double degrees) {
            return Double.isFinite(degrees) ? Math.clamp(degrees, -limit, limit) : 0.0D;
        }
    }

    public static Hold capture(Axis axis, double targetDegrees, Reference reference,
        Quaterniondc bodyRotation, ScmOrientation frame) {
        // World orientation of the mount: the body rotation followed by the frame's rotation.
        Quaterniond rotation = new Quaterniond(bodyRotation).mul(frame.rotation()).normalize();
        Reference selected = reference == null ? Reference.NORTH_RELATIVE : reference;
        Quaterniond baseline = selected == Reference.CURRENT_VECTOR ? rotation : new Quaterniond();
        // For current-vector the relative rotation is the identity; for north-relative it is the
        // full rotation. Its attitude seeds the Hold's memory.
        Quaterniond relative = new Quaterniond(baseline).conjugate().mul(rotation);
        return new Hold(axis, axis.clamp(targetDegrees), selected, baseline,
            ScmAttitude.measure(relative, ScmOrientation.fromMount(null, null)));
    }

    public static Feedback sample(Axis axis, double targetDegrees, Quaterniondc bodyRotation,
        ScmOrientation frame, Vec3 angularVelocity) {
        ScmAttitude attitude = ScmAttitude.measure(bodyRotation, frame);
        return feedback(axis, targetDegrees, bodyRotation, frame, angularVelocity, attitude);
    }

    private static Feedback feedback(Axis axis, double targetDegrees, Quaterniondc bodyRotation,
        ScmOrientation frame, Vec3 angularVelocity, ScmAttitude attitude) {
        // Heading, the horizontal pitch axis and forward (local -Z in world) fix the rotation axis
        // the correction acts about.
        double heading = Math.toRadians(attitude.yaw());
        Vector3d forward = new Quaterniond(bodyRotation).mul(frame.rotation()).transform(new Vector3d(0.0D, 0.0D, -1.0D));
        Vec3 direction = switch (axis) {
            case PITCH -> new Vec3(Math.cos(heading), 0.0D, Math.sin(heading));
            case YAW -> new Vec3(0.0D, 1.0D, 0.0D);
            case ROLL -> new Vec3(forward.x, forward.y, forward.z).normalize();
        };
        double current = switch (axis) {
            case PITCH -> attitude.pitch();
            // Yaw is negated here and in targetRotation, so target and current use the same sign.
            case YAW -> -attitude.yaw();
            case ROLL -> attitude.roll();
        };
        // The target is clamped and the difference is passed through ScmRotaryAngles.wrap, both in
        // radians.
        double error = ScmRotaryAngles.wrap(Math.toRadians(axis.clamp(targetDegrees) - current));
        Vec3 velocity = angularVelocity == null ? Vec3.ZERO : angularVelocity;
        double rate = velocity.dot(direction);
        double cosine = Math.cos(Math.toRadians(attitude.pitch()));
        // Away from vertical, derive yaw and roll rates from the Euler angle kinematics
        if (axis != Axis.PITCH && Math.abs(cosine) > 1.0e-6D) {
            // The roll rate divides the component about the horizontal axis perpendicular to pitch
            // by cos(pitch). The yaw rate removes its vertical share, forward.y times the roll
            // rate, from the world-vertical spin. Pitch keeps the plain projection.
            double rollRate = velocity.dot(new Vec3(Math.sin(heading), 0.0D, -Math.cos(heading))) / cosine;
            rate = axis == Axis.ROLL ? rollRate : velocity.y - forward.y * rollRate;
        }
        return new Feedback(direction, error, Double.isFinite(rate) ? rate : 0.0D);
    }

    public static final class Hold {
        private final Axis axis;
        private final double targetDegrees;
        private final Reference reference;
        private final Quaterniond baseline;
        /**
         * Last continuous attitude; only sample writes it, while continuous and measure read it to
         * choose among equivalent angles.
         */
        private ScmAttitude prev;

        private Hold(Axis axis, double targetDegrees, Reference reference,
            Quaterniondc baseline, ScmAttitude prev) {
            this.axis = axis;
            this.targetDegrees = targetDegrees;
            this.reference = reference;
            // Stored as a normalized copy, so a baseline read unnormalized from a tag is corrected
            // here.
            this.baseline = new Quaterniond(baseline).normalize();
            this.prev = prev;
        }

        public Reference reference() {
            return reference;
        }

        public Axis axis() {
            return axis;
        }

        public Quaterniond baselineRotation() {
            return new Quaterniond(baseline);
        }

        /**
         * Keeps the two free axes as the craft currently has them relative to the baseline and
         * replaces the held one, then rebuilds baseline·Ry(-yaw)·Rx(pitch)·Rz(-roll).
         * ScmAttitudeControl.resolve chains these.
         */
        public Quaterniond targetRotation(Quaterniondc craftRotation) {
            Quaterniond relative = new Quaterniond(baseline).conjugate().mul(craftRotation).normalize();
            ScmAttitude measured = continuous(relative);
            double pitch = axis == Axis.PITCH ? targetDegrees : measured.pitch();
            double yaw = axis == Axis.YAW ? -targetDegrees : measured.yaw();
            double roll = axis == Axis.ROLL ? targetDegrees : measured.roll();
            return new Quaterniond(baseline)
                .rotateY(-Math.toRadians(yaw))
                .rotateX(Math.toRadians(pitch))
                .rotateZ(-Math.toRadians(roll))
                .normalize();
        }

        public Feedback sample(Quaterniondc bodyRotation, ScmOrientation frame, Vec3 angularVelocity) {
            Quaterniond inverse = new Quaterniond(baseline).conjugate();
            // Everything is measured in the baseline frame. The rotation and angular velocity are
            // brought in with the inverse, the result uses the frame from fromMount(null, null),
            // and the axis is rotated back to world. Error and rate are scalars and need no
            // conversion.
            Quaterniond relative = new Quaterniond(inverse).mul(bodyRotation).mul(frame.rotation()).normalize();
            ScmOrientation canonical = ScmOrientation.fromMount(null, null);
            prev = continuous(relative);
            Vec3 velocity = transform(inverse, angularVelocity == null ? Vec3.ZERO : angularVelocity);
            Feedback res = ScmAngleControl.feedback(axis, targetDegrees, relative, canonical, velocity, prev);
            return new Feedback(transform(baseline, res.axis()), res.errorRadians(), res.rateRadians());
        }

        // Picks whichever of the two equivalent Euler triples lies closest to the previous sample
        private ScmAttitude continuous(Quaterniondc relative) {
            ScmAttitude measured = measure(relative, ScmOrientation.fromMount(null, null));
            ScmAttitude first = near(measured, prev);
            ScmAttitude second = near(new ScmAttitude(
                180.0D - measured.pitch(), measured.yaw() + 180.0D, measured.roll() + 180.0D), prev);
            // Each triple is unwrapped per component near prev before comparing; on a tie the
            // directly measured one wins.
            return distance(first, prev) <= distance(second, prev) ? first : second;
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Axis", axis.name());
            tag.putDouble("Angle", targetDegrees);
            // Reference is stored under its display label, so Reference.fromId reads it back.
            tag.putString("Reference", reference == Reference.CURRENT_VECTOR ? "Current Vector" : "North Relative");
            tag.putDouble("X", baseline.x);
            tag.putDouble("Y", baseline.y);
            tag.putDouble("Z", baseline.z);
            tag.putDouble("W", baseline.w);
            // prev is written too, so a restored hold resumes on the same branch of angles.
            tag.putDouble("Pitch", prev.pitch());
            tag.putDouble("Yaw", prev.yaw());
            tag.putDouble("Roll", prev.roll());
            return tag;
        }

        public static Optional<Hold> fromTag(CompoundTag tag) {
            if (tag == null || tag.isEmpty()) return Optional.empty();
            Axis axis;
            try {
                // A missing key reads as an empty string, which valueOf rejects, so an absent or
                // unknown axis gives empty.
                axis = Axis.valueOf(tag.getString("Axis"));
            } catch (IllegalArgumentException err) {
                return Optional.empty();
            }
            double angle = tag.getDouble("Angle");
            Quaterniond baseline = new Quaterniond(
                tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getDouble("W"));
            ScmAttitude prev = new ScmAttitude(
                tag.getDouble("Pitch"), tag.getDouble("Yaw"), tag.getDouble("Roll"));
            // Any non-finite value or a near-zero baseline discards the whole hold.
            if (!Double.isFinite(angle) || !baseline.isFinite() || baseline.lengthSquared() < 1.0e-12D
                || !Double.isFinite(prev.pitch()) || !Double.isFinite(prev.yaw())
                || !Double.isFinite(prev.roll())) {
                return Optional.empty();
            }
            Reference reference = Reference.fromId(tag.getString("Reference"));
            // North-relative holds ignore the stored baseline and always use identity.
            if (reference == Reference.NORTH_RELATIVE) {
                baseline.identity();
            }
            return Optional.of(new Hold(axis, axis.clamp(angle), reference, baseline, prev));
        }

        // At gimbal lock, keeps the previous yaw and folds the remaining rotation into roll
        private ScmAttitude measure(Quaterniondc rotation, ScmOrientation frame) {
            ScmAttitude res = ScmAttitude.measure(rotation, frame);
            if (Math.abs(Math.cos(Math.toRadians(res.pitch()))) > 1.0e-6D) {
                return res;
            }
            // The rotation left after undoing the kept yaw and the measured pitch is treated as a
            // pure Z turn, whose angle is 2·atan2(z, w). The negation matches the -roll used in
            // targetRotation.
            Quaterniond bank = new Quaterniond()
                .rotateY(-Math.toRadians(prev.yaw()))
                .rotateX(Math.toRadians(res.pitch()))
                .conjugate()
                .mul(rotation);
            double roll = Math.toDegrees(ScmRotaryAngles.wrap(-2.0D * Math.atan2(bank.z, bank.w)));
            return new ScmAttitude(res.pitch(), prev.yaw(), roll);
        }

        private static ScmAttitude near(ScmAttitude val, ScmAttitude prev) {
            return new ScmAttitude(
                near(val.pitch(), prev.pitch()),
                near(val.yaw(), prev.yaw()),
                near(val.roll(), prev.roll()));
        }

        private static double near(double val, double prev) {
            // unwrapNear works in radians, so degrees are converted on the way in and on the way
            // out.
            return Math.toDegrees(ScmRotaryAngles.unwrapNear(Math.toRadians(val), Math.toRadians(prev)));
        }

        private static double distance(ScmAttitude val, ScmAttitude prev) {
            double pitch = val.pitch() - prev.pitch();
            double yaw = val.yaw() - prev.yaw();
            double roll = val.roll() - prev.roll();
            // Squared distance in degrees; the components are already unwrapped, so no wrap is
            // needed here.
            return pitch * pitch + yaw * yaw + roll * roll;
        }

        private static Vec3 transform(Quaterniondc rotation, Vec3 val) {
            Vector3d res = rotation.transform(new Vector3d(val.x, val.y, val.z));
            return new Vec3(res.x, res.y, res.z);
        }
    }

    public record Feedback(Vec3 axis, double errorRadians, double rateRadians) {
        public Vec3 acceleration(ScmAdaptiveStateModel model) {
            if (model == null) return Vec3.ZERO;
            // The model returns a scalar acceleration about axis; a null model gives zero.
            return axis.scale(model.feedback(axis, true, errorRadians, rateRadians).acceleration());
        }

        public Vec3 acceleration(ScmAdaptiveStateModel model, ScmPidController controller) {
            return model == null ? Vec3.ZERO : axis.scale(
                model.feedback(axis, true, errorRadians, rateRadians, controller).acceleration());
        }

        /**
         * Both tests must pass, and negative tolerances act as 0. The angle tolerance is in
         * degrees and is compared with the radian error, so 2° allows about 0.035 rad.
         */
        public boolean reached(double toleranceDegrees, double rateTolerance) {
            return Math.abs(errorRadians) <= Math.toRadians(Math.max(0.0D, toleranceDegrees))
                && Math.abs(rateRadians) <= Math.max(0.0D, rateTolerance);
        }
    }
}
