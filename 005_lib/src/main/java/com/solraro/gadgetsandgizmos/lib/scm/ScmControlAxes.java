package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/** Turns angular commands and heading errors into the signed axis demands pilots and steering use. */
public final class ScmControlAxes {
    private ScmControlAxes() {
    }

    /**
     * The yaw-right demand of an angular command: turning right is a negative turn about up. A
     * reversing ground vehicle steers the other way, so its demand is flipped.
     */
    public static double yawRightDemand(Vec3 angularCommand, Vec3 up, boolean reversing) {
        if (angularCommand == null || up == null || up.lengthSqr() < 1.0E-12) return 0.0;
        double demand = -angularCommand.dot(up.normalize());
        if (!Double.isFinite(demand)) return 0.0;
        return reversing ? -demand : demand;
    }

    /**
     * The rotation vector (axis times angle in radians) that turns pole onto up. When the two are
     * opposite the axis is undefined, so the preferred vector's part perpendicular to up chooses
     * it (any horizontal axis when that is zero too).
     */
    public static Vec3 uprightError(Vec3 pole, Vec3 up, Vec3 preferred) {
        if (pole == null || up == null || pole.lengthSqr() < 1.0E-12 || up.lengthSqr() < 1.0E-12) return Vec3.ZERO;
        Vec3 from = pole.normalize(), to = up.normalize();
        double cosine = Math.clamp(from.dot(to), -1.0, 1.0);
        Vec3 axis = from.cross(to);
        double sine = axis.length();
        if (sine > 1.0E-9) return axis.scale(Math.atan2(sine, cosine) / sine);
        if (cosine > 0.0) return Vec3.ZERO;
        Vec3 side = preferred == null ? Vec3.ZERO : preferred.subtract(to.scale(preferred.dot(to)));
        if (side.lengthSqr() < 1.0E-12) {
            side = new Vec3(1.0, 0.0, 0.0).subtract(to.scale(to.x));
            if (side.lengthSqr() < 1.0E-12) side = new Vec3(0.0, 0.0, 1.0).subtract(to.scale(to.z));
        }
        return side.normalize().scale(Math.PI);
    }

    /**
     * Steering demand in -1..1 about up for a signed heading angle (radians, positive when the
     * heading lies counter-clockwise): proportional to the angle, damped by the yaw rate, plus the
     * feed-forward.
     */
    public static double groundSteeringDemand(double angle, double yawRate, double feedForward) {
        double demand = 2.0 * finite(angle) - 0.5 * finite(yawRate) + finite(feedForward);
        return Math.clamp(demand, -1.0, 1.0);
    }

    /**
     * Steering demand in -1..1 for following a route: the yaw rate the route's curvature needs at
     * the forward speed plus a correction of the heading error, compared with the measured yaw
     * rate; the feed-forward scales the curvature term applied directly.
     */
    public static double routeSteeringDemand(double headingError, double curvature, double forwardSpeed,
            double yawRate, double feedForward) {
        double error = finite(headingError);
        double desiredRate = finite(curvature) * finite(forwardSpeed) + 1.5 * error;
        double demand = 1.2 * error + 0.5 * (desiredRate - finite(yawRate)) + finite(feedForward) * finite(curvature);
        return Math.clamp(demand, -1.0, 1.0);
    }

    /** Moves the steering toward the target by at most maxStep; non-finite targets keep it. */
    public static double slewSteering(double current, double target, double maxStep) {
        double from = finite(current);
        if (!Double.isFinite(target) || !(maxStep > 0.0)) return from;
        return from + Math.clamp(target - from, -maxStep, maxStep);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
