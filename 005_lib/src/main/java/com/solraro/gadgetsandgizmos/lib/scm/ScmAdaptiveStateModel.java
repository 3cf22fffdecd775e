package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/**
 * What a craft can do, learned from what it did: the largest linear and angular acceleration
 * along each axis and sign, updated by observe as an average of the measured values. From those
 * authorities it gives the acceleration a craft can reach along any direction and a state feedback
 * (a critically damped loop whose speed toward the target never exceeds what the authority can
 * still brake) that turns an error and rate into an acceleration.
 */
public final class ScmAdaptiveStateModel {
    public static final double TICK_SECONDS = 0.05D;
    /** Weight of a new observation in the running average. */
    private static final double LEARNING = 0.25D;

    /** [linear = 0 / angular = 1][axis x, y, z][positive = 0 / negative = 1]. */
    private final double[][][] authority = new double[2][3][2];
    /** Closed-loop bandwidth in 1/s. */
    private final double bandwidth;

    /** A model that has learned nothing yet (unavailable until observe is called). */
    public ScmAdaptiveStateModel() {
        this(0.0D, 0.0D, 2.0D);
    }

    /** A model starting with the same authority on every axis and sign. */
    public ScmAdaptiveStateModel(double linearAuthority, double angularAuthority, double bandwidth) {
        for (int axis = 0; axis < 3; axis++) for (int sign = 0; sign < 2; sign++) {
            authority[0][axis][sign] = sanitize(linearAuthority);
            authority[1][axis][sign] = sanitize(angularAuthority);
        }
        this.bandwidth = Double.isFinite(bandwidth) && bandwidth > 0.0D ? bandwidth : 2.0D;
    }

    /**
     * Records a measured acceleration (its size) along one axis (0..2) and sign. The first
     * observation is taken as is; later ones are averaged in.
     */
    public void observe(boolean angular, int axis, boolean positive, double acceleration) {
        if (axis < 0 || axis > 2 || !Double.isFinite(acceleration)) return;
        double measured = Math.abs(acceleration);
        double[] slot = authority[angular ? 1 : 0][axis];
        int sign = positive ? 0 : 1;
        slot[sign] = slot[sign] <= 0.0D ? measured : slot[sign] + (measured - slot[sign]) * LEARNING;
    }

    /** True once any authority is known. */
    public boolean available() {
        for (double[][] kind : authority) for (double[] axis : kind) for (double value : axis) if (value > 0.0D) return true;
        return false;
    }

    /**
     * The largest acceleration along the direction: with accelerate false the braking authority
     * (acceleration against the direction) is returned. Each axis limits it by its own authority
     * over its share of the direction; an axis that is needed but has no authority gives 0.
     */
    public double authority(Vec3 direction, boolean angular, boolean accelerate) {
        if (direction == null || direction.lengthSqr() < 1.0E-12) return 0.0D;
        Vec3 unit = direction.normalize();
        if (!accelerate) unit = unit.scale(-1.0D);
        double result = Double.POSITIVE_INFINITY;
        double[] components = {unit.x, unit.y, unit.z};
        for (int axis = 0; axis < 3; axis++) {
            double share = Math.abs(components[axis]);
            if (share < 1.0E-9D) continue;
            double limit = authority[angular ? 1 : 0][axis][components[axis] > 0 ? 0 : 1];
            result = Math.min(result, limit / share);
        }
        return Double.isFinite(result) ? result : 0.0D;
    }

    /** The acceleration a feedback asks for, with the gains it used. */
    public record Feedback(double acceleration, double positionGain, double rateGain) {
    }

    /**
     * The acceleration about (or along) the axis that drives the error (target minus current) to
     * zero while the rate is the current rate along the axis: positive accelerates toward +axis.
     * The speed asked for is limited to what the braking authority can still stop, and the result
     * is clamped to the authority both ways.
     */
    public Feedback feedback(Vec3 axis, boolean angular, double error, double rate) {
        return feedback(axis, angular, error, rate, null);
    }

    /** As feedback, with the PID stage's manual gain overrides applied when a controller is given. */
    public Feedback feedback(Vec3 axis, boolean angular, double error, double rate, ScmPidController controller) {
        if (axis == null || axis.lengthSqr() < 1.0E-12 || !Double.isFinite(error) || !Double.isFinite(rate))
            return new Feedback(0.0D, 0.0D, 0.0D);
        double positive = authority(axis, angular, true), negative = authority(axis, angular, false);
        double position = bandwidth * bandwidth, damping = 2.0D * bandwidth;
        double brake = error > 0 ? negative : positive;
        double desiredRate = Math.signum(error) * Math.min(bandwidth * Math.abs(error), Math.sqrt(2.0D * brake * Math.abs(error)));
        double automatic = Math.clamp(damping * (desiredRate - rate), -negative, positive);
        double output = controller == null ? automatic : controller.apply(
                angular ? ScmPidTuning.Loop.ANGULAR_POSITION : ScmPidTuning.Loop.LINEAR_POSITION, axis.normalize(),
                error, rate, position, damping, automatic, negative, positive, TICK_SECONDS);
        return new Feedback(Double.isFinite(output) ? output : 0.0D, position, damping);
    }

    /**
     * Angular acceleration for a rotation error vector (axis times radians) and the angular
     * velocity: feedback along the error axis plus damping of the rate across it, scaled by the
     * strength (0..1).
     */
    public Vec3 angularFeedback(Vec3 errorRadians, Vec3 rateRadians, double strength) {
        return angularFeedback(errorRadians, rateRadians, strength, null);
    }

    public Vec3 angularFeedback(Vec3 errorRadians, Vec3 rateRadians, double strength, ScmPidController controller) {
        if (errorRadians == null || rateRadians == null || !Double.isFinite(strength) || strength <= 0.0D) return Vec3.ZERO;
        double scale = Math.min(1.0D, strength);
        double size = errorRadians.length();
        Vec3 result = Vec3.ZERO;
        Vec3 across = rateRadians;
        if (size > 1.0E-9D && Double.isFinite(size)) {
            Vec3 axis = errorRadians.scale(1.0D / size);
            double along = rateRadians.dot(axis);
            result = axis.scale(feedback(axis, true, size, along, controller).acceleration());
            across = rateRadians.subtract(axis.scale(along));
        }
        double spin = across.length();
        if (spin > 1.0E-9D && Double.isFinite(spin)) {
            Vec3 direction = across.scale(-1.0D / spin);
            result = result.add(direction.scale(Math.min(2.0D * bandwidth * spin, authority(direction, true, true))));
        }
        return result.scale(scale);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
