/*
 * Models a finite view cone that starts at origin, runs along a unit forward axis for range
 * blocks, and widens from the base radius by tan(halfAngle) per block of depth. bounds gives a
 * coarse axis-aligned box for broad-phase filtering. point does the exact test: it splits the axis
 * at the box's slab planes, finds the lowest cone-surface error on each piece, and returns the
 * qualifying box point nearest the origin. contains reuses point with a zero-size box.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A cone with a base radius that widens along its forward axis up to a range, used to test candidate boxes. */
public record ViewAcquisitionCone(Vec3 origin, Vec3 forward, double range, double radius, double halfAngle) {
    /**
     * Forward must have a squared length of at least 1e-12 before it is normalized, and halfAngle
     * is capped at 60 degrees. Every later step relies on forward being a unit vector.
     */
    public ViewAcquisitionCone {
        if (origin == null || forward == null || !finite(origin) || !finite(forward)
                || !Double.isFinite(forward.lengthSqr()) || forward.lengthSqr() < 1.0e-12
                || !Double.isFinite(range) || range < 0.0 || !Double.isFinite(radius) || radius < 0.0
                || !Double.isFinite(halfAngle) || halfAngle < 0.0 || halfAngle > 60.0) {
            throw new IllegalArgumentException("Invalid acquisition cone");
        }
        forward = forward.normalize();
    }

    public AABB bounds() {
        // Inflating by the widest radius covers the whole cone. For example, radius 1, halfAngle
        // 45 and range 10 inflate the box by 1 + 1·10 = 11.
        return new AABB(origin, origin.add(forward.scale(range))).inflate(radius + slope() * range);
    }

    /** Returns the point of the box inside the cone nearest to the cone origin, or null if there is none. */
    @Nullable
    public Vec3 point(AABB box) {
        // A zero range never matches, and boxes farther from origin than range, as
        // ViewTargetLock.distanceSquared measures it, are rejected before the segment search.
        if (range <= 0.0 || ViewTargetLock.distanceSquared(origin, box) > range * range) return null;
        Vec3 centre = box.getCenter().subtract(origin);
        // Half the box's projected length on forward. For a unit cube with forward along x this is
        // 0.5, so the cube spans centreDepth ± 0.5 along the axis.
        double extent = (Math.abs(forward.x) * box.getXsize()
                + Math.abs(forward.y) * box.getYsize()
                + Math.abs(forward.z) * box.getZsize()) * 0.5;
        double centreDepth = centre.dot(forward);
        // Rejects boxes that lie wholly behind the origin or wholly beyond range along the axis.
        if (centreDepth + extent < 0.0 || centreDepth - extent > range) return null;

        double[] position = {origin.x, origin.y, origin.z};
        double[] direction = {forward.x, forward.y, forward.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] knots = new double[8];
        int count = 0;
        // Knots are the axis parameters where the axis point crosses a box face. Within each
        // interval, every axis is either inside or outside the box. At most 2 + 3·2 = 8 knots
        // exist, which fills the array exactly.
        knots[count++] = 0.0;
        knots[count++] = range;
        for (int axis = 0; axis < 3; axis++) {
            // An axis with no forward component never crosses its slab planes, so it adds no
            // knots.
            if (Math.abs(direction[axis]) < 1.0e-12) continue;
            for (double boundary : new double[] {min[axis], max[axis]}) {
                double parameter = (boundary - position[axis]) / direction[axis];
                if (parameter > 0.0 && parameter < range) knots[count++] = parameter;
            }
        }
        Arrays.sort(knots, 0, count);

        double best = Double.POSITIVE_INFINITY;
        Vec3 result = null;
        double slope = slope();
        for (int index = 1; index < count; index++) {
            double a = knots[index - 1];
            double b = knots[index];
            double middle = (a + b) * 0.5;
            // Between knots the set of axes outside the box is fixed, so the error is quadratic in the parameter.
            double quadratic = -slope * slope;
            double linear = -2.0 * radius * slope;
            for (int axis = 0; axis < 3; axis++) {
                double sample = position[axis] + direction[axis] * middle;
                // The midpoint fixes which axes lie outside the box for the whole interval, so
                // knots must be sorted first.
                if (!(sample >= min[axis]) || !(sample <= max[axis])) {
                    // With offset = position − bound, the gap on this axis is offset + d·t.
                    // Squared, it adds d² to the t² term and 2·offset·d to the t term. Subtracting
                    // the squared surface radius (radius + slope·t)² gives the −slope² and
                    // −2·radius·slope starting terms.
                    double offset = position[axis] - (sample < min[axis] ? min[axis] : max[axis]);
                    quadratic += direction[axis] * direction[axis];
                    linear += 2.0 * offset * direction[axis];
                }
            }
            // When the curve opens upward, its vertex is clamped into [a, b]. Otherwise there is
            // no interior minimum, so only the endpoints, which are tested anyway, can qualify.
            double critical = quadratic > 1.0e-12 ? Math.clamp(-linear / (2.0 * quadratic), a, b) : a;
            for (double parameter : new double[] {a, b, critical}) {
                Vec3 onAxis = origin.add(forward.scale(parameter));
                Vec3 candidate = new Vec3(
                        Math.clamp(onAxis.x, box.minX, box.maxX),
                        Math.clamp(onAxis.y, box.minY, box.maxY),
                        Math.clamp(onAxis.z, box.minZ, box.maxZ));
                // A candidate qualifies when its squared gap to the axis is within the squared
                // cone radius at that depth, allowing a 1e-9 tolerance. Among qualifying
                // candidates, the one nearest the origin is kept.
                double surfaceRadius = radius + slope * parameter;
                double surfaceError = onAxis.distanceToSqr(candidate) - surfaceRadius * surfaceRadius;
                double candidateDistance = origin.distanceToSqr(candidate);
                if (surfaceError <= 1.0e-9
                        && candidateDistance <= range * range
                        && candidateDistance < best) {
                    best = candidateDistance;
                    result = candidate;
                }
            }
        }
        return result;
    }

    public boolean contains(Vec3 point) {
        // A box with equal corners makes every clamp return the point itself.
        return point(new AABB(point, point)) != null;
    }

    private double slope() {
        // For example, a halfAngle of 45 gives a slope of 1, and the 60-degree cap bounds the
        // slope at about 1.73.
        return Math.tan(Math.toRadians(halfAngle));
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
