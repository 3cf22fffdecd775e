/*
 * Decides whether a line segment touches an axis-aligned box. It succeeds if either endpoint lies
 * inside. Otherwise, for each axis along which the segment moves, it finds where the segment meets
 * the face it approaches first. It then checks that point against the box's extent on the other
 * two axes, with a small tolerance.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tests whether a segment touches an axis-aligned box, by endpoint containment or a face crossing. */
public final class BoxSegmentIntersection {
    /**
     * Axis movement below this is treated as parallel, and face-crossing bounds are widened by it.
     */
    private static final double EPSILON = 1.0e-7;

    private BoxSegmentIntersection() {
    }

    public static boolean intersects(AABB bounds, Vec3 start, Vec3 end) {
        return intersects(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ, start, end);
    }

    public static boolean intersects(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            Vec3 start,
            Vec3 end) {
        // Containment is closed, so an endpoint exactly on any face, max faces included, counts as
        // a touch.
        if (contains(minX, minY, minZ, maxX, maxY, maxZ, start) || contains(minX, minY, minZ, maxX, maxY, maxZ, end)) {
            return true;
        }

        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;

        // Moving toward +x the segment enters through minX, otherwise through maxX; only that near
        // face can be an entry.
        if (Math.abs(dx) > EPSILON && crosses((dx > 0.0 ? minX : maxX) - start.x, dx,
                start.y, dy, minY, maxY, start.z, dz, minZ, maxZ)) return true;
        if (Math.abs(dy) > EPSILON && crosses((dy > 0.0 ? minY : maxY) - start.y, dy,
                start.z, dz, minZ, maxZ, start.x, dx, minX, maxX)) return true;
        return Math.abs(dz) > EPSILON && crosses((dz > 0.0 ? minZ : maxZ) - start.z, dz,
                start.x, dx, minX, maxX, start.y, dy, minY, maxY);
    }

    private static boolean contains(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                    Vec3 point) {
        return point.x >= minX && point.x <= maxX
                && point.y >= minY && point.y <= maxY
                && point.z >= minZ && point.z <= maxZ;
    }

    private static boolean crosses(
            double distance,
            double delta,
            double first,
            double firstDelta,
            double firstMin,
            double firstMax,
            double second,
            double secondDelta,
            double secondMin,
            double secondMax) {
        // Box 0..1, start (-1, 0.5, 0.5), end (2, 0.5, 0.5): distance 1 over delta 3 gives 1/3,
        // and the y and z coordinates there are 0.5, so it crosses.
        double fraction = distance / delta;
        // A plane hit at or beyond either endpoint lies off the segment.
        if (fraction <= 0.0 || fraction >= 1.0) return false;
        double a = first + fraction * firstDelta;
        double b = second + fraction * secondDelta;
        return a > firstMin - EPSILON && a < firstMax + EPSILON
                && b > secondMin - EPSILON && b < secondMax + EPSILON;
    }
}
