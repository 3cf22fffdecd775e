/*
 * Steps upward from the current position in fixed increments, up to the smaller of the maximum
 * climb and the free vertical clearance reported by the probe. It returns the first lifted point
 * from which the probe reports a clear horizontal run toward the goal. Invalid input, no
 * horizontal offset, or no clear height at any tried step gives NONE.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import net.minecraft.world.phys.Vec3;

/**
 * Finds the lowest climb, in whole steps, from which the horizontal path toward a
 * target is clear for the required distance.
 *
 * Obstruction checks are left to the caller's {@link ClearanceProbe}.
 */
public final class CruiseAltitudeEscape {
    private CruiseAltitudeEscape() {}

    public record Plan(boolean found, Vec3 climbTarget, double altitude) {
        public static final Plan NONE = new Plan(false, Vec3.ZERO, 0D);
    }

    public interface ClearanceProbe {
        double clearance(Vec3 origin, Vec3 direction, double distance);
    }

    public static Plan find(
        final Vec3 current, final Vec3 goal, final double maximumClimb, final double step,
        final double requiredDistance, final ClearanceProbe probe
    ) {
        if (!finite(current) || !finite(goal) || probe == null) return Plan.NONE;
        // A non-finite step falls back to 4, and any step below 0.5 is raised to 0.5, so the loop
        // always advances.
        final double climbStep = Math.max(0.5D, finiteOr(step, 4D));
        final double ceiling = Math.max(0D, finiteOr(maximumClimb, 0D));
        if (ceiling < climbStep) return Plan.NONE;
        final Vec3 raw = new Vec3(goal.x - current.x, 0D, goal.z - current.z);
        final double rawLength = raw.length();
        if (rawLength <= 1.0E-6D) return Plan.NONE;
        final Vec3 direction = raw.scale(1D / rawLength);
        // The required distance is kept between the step and the horizontal distance. With a
        // distance of 10 and a step of 4, a request of 2 becomes 4, and a NaN request becomes 10.
        final double required = Math.min(rawLength, Math.max(climbStep, finiteOr(requiredDistance, rawLength)));
        // The climb is limited by the free space above the current position, and a negative
        // clearance counts as zero, so no height is tried.
        final double maximum = Math.min(ceiling, Math.max(0D, probe.clearance(current, new Vec3(0D, 1D, 0D), ceiling)));
        // The small tolerance lets an altitude equal to the maximum still be tried despite
        // accumulated rounding, so a step of 4 with a maximum of 8 tries 4 and then 8.
        for (double altitude = climbStep; altitude <= maximum + 1.0E-6D; altitude += climbStep) {
            final Vec3 lift = current.add(0D, altitude, 0D);
            if (probe.clearance(lift, direction, required) >= required - 0.001D) {
                return new Plan(true, lift, lift.y);
            }
        }
        return Plan.NONE;
    }

    private static boolean finite(final Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static double finiteOr(final double value, final double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
