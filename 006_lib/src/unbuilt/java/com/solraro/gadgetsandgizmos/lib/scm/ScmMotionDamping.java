/*
 * Computes damping accelerations that slow linear motion and hold yaw, either by stopping spin
 * about an up axis or by turning toward a look direction. Every vector input first passes through
 * finite, and strength is clamped to the range 0 to 1. The proportional variants scale by strength
 * over a half-second response. The deltaSeconds overloads get their factor from
 * ScmStateFeedback.recoveryVelocityAcceleration instead.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

public final class ScmMotionDamping {
    /**
     * Strength is divided by this value to form the gain, so at full strength a velocity of 3
     * gives an acceleration of -6.
     */
    private static final double RESPONSE_SECONDS = 0.5;

    private ScmMotionDamping() {
    }

    public static Demand stop(final Vec3 linearVelocity, final Vec3 angularVelocity, final double strength) {
        final double gain = gain(strength);
        return new Demand(finite(linearVelocity).scale(-gain), finite(angularVelocity).scale(-gain));
    }

    public static Vec3 stopLinear(final Vec3 linearVelocity, final double strength) {
        return finite(linearVelocity).scale(-gain(strength));
    }

    /**
     * Only the spin about up is opposed, and a zero or near-zero up vector yields no demand.
     */
    public static Vec3 holdYaw(final Vec3 angularVelocity, final Vec3 up, final double strength) {
        final Vec3 normalizedUp = finite(up);
        if (normalizedUp.lengthSqr() <= 1.0e-12) {
            return Vec3.ZERO;
        }
        final Vec3 axis = normalizedUp.normalize();
        return axis.scale(-finite(angularVelocity).dot(axis) * gain(strength));
    }

    /**
     * Requests the recovery for a unit value and uses the result as one factor on the whole
     * velocity, so every component is scaled alike.
     */
    public static Vec3 stopLinear(final Vec3 linearVelocity, final double strength, final double deltaSeconds) {
        final double acceleration = ScmStateFeedback.recoveryVelocityAcceleration(0.0, 1.0, strength, deltaSeconds);
        return acceleration == 0.0 ? Vec3.ZERO : finite(linearVelocity).scale(acceleration);
    }

    public static Vec3 holdYaw(final Vec3 angularVelocity, final Vec3 up, final double strength, final double deltaSeconds) {
        final Vec3 normalizedUp = finite(up);
        if (normalizedUp.lengthSqr() <= 1.0e-12) {
            return Vec3.ZERO;
        }
        final Vec3 axis = normalizedUp.normalize();
        // Here the actual yaw rate is passed, so the result is a magnitude along the axis rather
        // than a factor.
        final double acceleration = ScmStateFeedback.recoveryVelocityAcceleration(0.0, finite(angularVelocity).dot(axis), strength, deltaSeconds);
        return acceleration == 0.0 ? Vec3.ZERO : axis.scale(acceleration);
    }

    public static double yawRate(final Vec3 angularVelocity, final Vec3 up) {
        final Vec3 normalizedUp = finite(up);
        return normalizedUp.lengthSqr() <= 1.0e-12 ? 0.0 : finite(angularVelocity).dot(normalizedUp.normalize());
    }

    public static Vec3 holdYaw(final Vec3 angularVelocity, final Vec3 up, final Vec3 forward, final Vec3 lookDirection, final double strength) {
        final Vec3 normalizedUp = finite(up);
        if (normalizedUp.lengthSqr() <= 1.0e-12) {
            return Vec3.ZERO;
        }
        final Vec3 axis = normalizedUp.normalize();
        final double error = yawError(forward, lookDirection, axis);
        final double rate = finite(angularVelocity).dot(axis);
        // The demand is the error over 0.25 minus 2 times the rate over 0.5. At full strength, an
        // error of 0.5 rad with no spin gives 2 along up.
        return axis.scale(ScmControlInputs.strength(strength) * (error / 0.25 - 2.0 * rate / 0.5));
    }

    public static double yawError(final Vec3 forward, final Vec3 lookDirection, final Vec3 up) {
        final Vec3 normalizedUp = finite(up);
        if (normalizedUp.lengthSqr() <= 1.0e-12) {
            return 0.0;
        }
        final Vec3 axis = normalizedUp.normalize();
        Vec3 currentForward = finite(forward);
        Vec3 targetForward = finite(lookDirection);
        // Removes each vector's component along up so that only the heading about that axis is
        // compared.
        currentForward = currentForward.subtract(axis.scale(currentForward.dot(axis)));
        targetForward = targetForward.subtract(axis.scale(targetForward.dot(axis)));
        if (currentForward.lengthSqr() <= 1.0e-12 || targetForward.lengthSqr() <= 1.0e-12) {
            return 0.0;
        }
        currentForward = currentForward.normalize();
        targetForward = targetForward.normalize();
        // The signed sine and the clamped cosine give an angle from -pi to pi, which is positive
        // when the target lies counterclockwise about up.
        return Math.atan2(axis.dot(currentForward.cross(targetForward)), Math.clamp(currentForward.dot(targetForward), -1.0, 1.0));
    }

    private static double gain(final double strength) {
        return ScmControlInputs.strength(strength) / ScmMotionDamping.RESPONSE_SECONDS;
    }

    /**
     * A null vector becomes zero, and each non-finite component is zeroed on its own.
     */
    private static Vec3 finite(final Vec3 vector) {
        return vector == null
            ? Vec3.ZERO
            : new Vec3(Double.isFinite(vector.x) ? vector.x : 0.0,
                Double.isFinite(vector.y) ? vector.y : 0.0,
                Double.isFinite(vector.z) ? vector.z : 0.0);
    }

    /**
     * Holds the linear and angular demands that stop returns together.
     */
    public record Demand(Vec3 acceleration, Vec3 angularAcceleration) {
    }
}
