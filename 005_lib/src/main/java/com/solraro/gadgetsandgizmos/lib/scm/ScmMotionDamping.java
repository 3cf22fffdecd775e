/*
 * Computes corrective accelerations that drive linear velocity, angular velocity, or spin about an
 * up axis toward zero, or turn a heading toward a target. Every entry point first passes its
 * vectors through finite, so null or non-finite components count as zero, and then scales by a
 * gain derived from strength. The overloads without tickSeconds use a fixed half-second response.
 * The tickSeconds overloads delegate to ScmStateFeedback, and the ones taking an ScmPidController
 * send each axis through it so a tuned override can replace the automatic demand. Yaw methods
 * project onto the normalized up vector and return zero when that vector is degenerate.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

public final class ScmMotionDamping {
    /** Fixed horizon for cancelling current motion. */
    private static final double RESPONSE_SECONDS = 0.5;

    private ScmMotionDamping() {}

    public record Demand(Vec3 acceleration, Vec3 angularAcceleration) {}

    /**
     * Linear and angular parts share one gain, so both are cancelled over the same horizon.
     */
    public static Demand stop(Vec3 velocity, Vec3 angularVelocity, double strength) {
        double gain = gain(strength);
        return new Demand(finite(velocity).scale(-gain), finite(angularVelocity).scale(-gain));
    }

    /**
     * The linear half of stop, without building a Demand.
     */
    public static Vec3 stopLinear(Vec3 velocity, double strength) {
        return finite(velocity).scale(-gain(strength));
    }

    /**
     * Only the spin component along up is cancelled, and rates about other axes pass through
     * untouched. For example, up (0,2,0) normalizes to (0,1,0), and angular velocity (1,3,0) at a
     * strength value of 1 yields (0,-6,0).
     */
    public static Vec3 holdYaw(Vec3 angularVelocity, Vec3 up, double strength) {
        Vec3 axis = finite(up);
        // An up vector of near-zero length cannot be normalized, so no demand is produced.
        if (axis.lengthSqr() <= 1.0E-12) return Vec3.ZERO;
        axis = axis.normalize();
        return axis.scale(-finite(angularVelocity).dot(axis) * gain(strength));
    }

    public static Vec3 stopLinear(Vec3 velocity, double strength, double tickSeconds) {
        // The scalar returned for arguments 0 and 1 is used as a per-unit-velocity gain and
        // multiplied into the whole velocity vector.
        double gain = ScmStateFeedback.recoveryVelocityAcceleration(0, 1, strength, tickSeconds);
        return gain == 0 ? Vec3.ZERO : finite(velocity).scale(gain);
    }

    public static Vec3 stopLinear(
            Vec3 velocity, double strength, double tickSeconds, ScmPidController controller) {
        // Zero strength returns before the controller is called, so no history or samples are
        // recorded for that tick.
        if (ScmControlInputs.strength(strength) == 0) return Vec3.ZERO;
        Vec3 current = finite(velocity);
        if (controller == null) return stopLinear(current, strength, tickSeconds);
        // With a strength value of 1 and a 0.05 s tick the gain is 20, so a rate of 2 yields -40,
        // which over 0.05 s removes exactly 2.
        double gain = ScmControlInputs.strength(strength) / tickSeconds;
        // One controller call per world axis gives x, y and z their own integral, rate history and
        // sample keys.
        return new Vec3(
                damping(controller, new Vec3(1, 0, 0), current.x, gain, tickSeconds),
                damping(controller, new Vec3(0, 1, 0), current.y, gain, tickSeconds),
                damping(controller, new Vec3(0, 0, 1), current.z, gain, tickSeconds));
    }

    private static double damping(
            ScmPidController controller, Vec3 axis, double rate, double gain, double tickSeconds) {
        // Error is the negated rate, automatic P is the gain and automatic D is zero, so without
        // overrides the result is -rate*gain. The million-unit authorities only clamp when an
        // override is active.
        return controller.apply(ScmPidTuning.Loop.LINEAR_VELOCITY, axis, -rate, 0, gain, 0, -rate * gain,
                1_000_000, 1_000_000, tickSeconds);
    }

    public static Vec3 holdYaw(Vec3 angularVelocity, Vec3 up, double strength, double tickSeconds) {
        Vec3 axis = finite(up);
        if (axis.lengthSqr() <= 1.0E-12) return Vec3.ZERO;
        axis = axis.normalize();
        // The projected spin is passed as the current value against a target of 0, and the
        // returned scalar is placed back along the axis.
        double acceleration = ScmStateFeedback.recoveryVelocityAcceleration(
                0, finite(angularVelocity).dot(axis), strength, tickSeconds);
        return acceleration == 0 ? Vec3.ZERO : axis.scale(acceleration);
    }

    public static Vec3 holdYaw(
            Vec3 angularVelocity, Vec3 up, double strength, double tickSeconds, ScmPidController controller) {
        if (ScmControlInputs.strength(strength) == 0) return Vec3.ZERO;
        // A missing controller or degenerate up defers to the ScmStateFeedback overload, which
        // itself returns zero for a degenerate up.
        if (controller == null || up == null || up.lengthSqr() <= 1.0E-12) {
            return holdYaw(angularVelocity, up, strength, tickSeconds);
        }
        Vec3 axis = up.normalize();
        double rate = finite(angularVelocity).dot(axis);
        double gain = ScmControlInputs.strength(strength) / tickSeconds;
        return axis.scale(controller.apply(
                ScmPidTuning.Loop.ANGULAR_VELOCITY, axis, -rate, 0, gain, 0, -rate * gain,
                1_000_000, 1_000_000, tickSeconds));
    }

    public static double yawRate(Vec3 angularVelocity, Vec3 up) {
        Vec3 axis = finite(up);
        if (axis.lengthSqr() <= 1.0E-12) return 0;
        // Signed spin about up; it is 0 when up is degenerate.
        return finite(angularVelocity).dot(axis.normalize());
    }

    public static Vec3 holdYaw(Vec3 angularVelocity, Vec3 up, Vec3 currentForward, Vec3 targetForward, double strength) {
        Vec3 axis = finite(up);
        if (axis.lengthSqr() <= 1.0E-12) return Vec3.ZERO;
        axis = axis.normalize();
        double error = yawError(currentForward, targetForward, axis);
        double rate = finite(angularVelocity).dot(axis);
        // This is a PD law: error / 0.25 - 2 * rate / 0.5 equals 4 * error - 4 * rate. With error
        // 0.5 rad, rate 0 and a strength value of 1 the result is 2 along up, and a rate of 0.5
        // cancels it to 0.
        return axis.scale(ScmControlInputs.strength(strength) * (error / 0.25 - 2.0 * rate / RESPONSE_SECONDS));
    }

    public static double yawError(Vec3 currentForward, Vec3 targetForward, Vec3 up) {
        Vec3 axis = finite(up);
        if (axis.lengthSqr() <= 1.0E-12) return 0;
        axis = axis.normalize();
        Vec3 current = finite(currentForward);
        Vec3 target = finite(targetForward);
        // Both forwards are flattened into the plane perpendicular to up, so pitch differences do
        // not count as yaw error.
        current = current.subtract(axis.scale(current.dot(axis)));
        target = target.subtract(axis.scale(target.dot(axis)));
        // A forward parallel to up has no heading, so the error is reported as 0.
        if (current.lengthSqr() <= 1.0E-12 || target.lengthSqr() <= 1.0E-12) return 0;
        current = current.normalize();
        target = target.normalize();
        // The triple product supplies the sine and the clamped dot the cosine, giving a signed
        // angle in (-π, π]. For example, current (1,0,0), target (0,0,1) and up (0,1,0) give a
        // cross of (0,-1,0), so the result is atan2(-1, 0) = -π/2.
        return Math.atan2(axis.dot(current.cross(target)), Math.clamp(current.dot(target), -1.0, 1.0));
    }

    private static double gain(double strength) {
        return ScmControlInputs.strength(strength) / RESPONSE_SECONDS;
    }

    private static Vec3 finite(Vec3 val) {
        // Each non-finite component is zeroed on its own, so one NaN does not discard the other
        // two.
        return val == null ? Vec3.ZERO : new Vec3(
                Double.isFinite(val.x) ? val.x : 0,
                Double.isFinite(val.y) ? val.y : 0,
                Double.isFinite(val.z) ? val.z : 0);
    }
}
