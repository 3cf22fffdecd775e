/*
 * Models a four-cornered quad in world space and maps points and line segments onto its normalized
 * surface coordinates. transform builds a new quad by applying one function to every corner, and
 * rotate uses it to turn the quad about a pivot. normal is derived from the two edges that leave
 * the top-left corner. intersect uses that normal to find where a segment crosses the front face,
 * then passes the hit point to project, which returns coordinates clamped to 0..1 or null when the
 * point lies outside.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** World-space quad given by its four corners. */
public record PlanarSurface(Vec3 topLeft, Vec3 bottomLeft, Vec3 bottomRight, Vec3 topRight) {
    /** Applies the transform to each corner. */
    public PlanarSurface transform(UnaryOperator<Vec3> transform) {
        return new PlanarSurface(
                transform.apply(topLeft),
                transform.apply(bottomLeft),
                transform.apply(bottomRight),
                transform.apply(topRight));
    }

    /** Rotates each corner about the pivot. */
    public PlanarSurface rotate(Quaterniondc rotation, Vec3 pivot) {
        return transform(point -> {
            // The corner is shifted so the pivot becomes the origin, rotated there, and shifted
            // back, so the rotation turns about the pivot rather than the world origin.
            var relative = new Vector3d(point.x - pivot.x, point.y - pivot.y, point.z - pivot.z);
            rotation.transform(relative);
            return new Vec3(pivot.x + relative.x, pivot.y + relative.y, pivot.z + relative.z);
        });
    }

    public record Point(double x, double y) {}

    public Vec3 normal() {
        // The cross product of the left edge and the top edge, taken in that order, fixes which
        // side counts as the front for intersect.
        return bottomLeft.subtract(topLeft).cross(topRight.subtract(topLeft)).normalize();
    }

    public @Nullable Point project(Vec3 point) {
        var u = topRight.subtract(topLeft);
        var v = bottomLeft.subtract(topLeft);
        var delta = point.subtract(topLeft);
        // Each coordinate is the projection of the point onto one edge, divided by that edge's
        // squared length, so topRight gives u = 1 and bottomLeft gives v = 1. A zero-length edge
        // gives NaN or infinity, which the finite check below rejects.
        var uCoordinate = delta.dot(u) / u.lengthSqr();
        var vCoordinate = delta.dot(v) / v.lengthSqr();
        // Points up to 0.015 of an edge outside the quad are still accepted and then clamped. For
        // example, u = -0.01 becomes 0, while u = 1.02 returns null.
        var tolerance = 0.015;
        if (!Double.isFinite(uCoordinate) || !Double.isFinite(vCoordinate)
                || uCoordinate < -tolerance || uCoordinate > 1 + tolerance
                || vCoordinate < -tolerance || vCoordinate > 1 + tolerance) {
            return null;
        }
        return new Point(Math.clamp(uCoordinate, 0, 1), Math.clamp(vCoordinate, 0, 1));
    }

    /** Intersects the segment with the front side of the quad and returns the surface coordinates. */
    public @Nullable Point intersect(Vec3 start, Vec3 end) {
        var direction = end.subtract(start);
        var normal = normal();
        var denominator = direction.dot(normal);
        // Only segments that run against the normal, meaning a negative dot product, can hit.
        // Segments that are parallel, nearly parallel or approaching from behind return null.
        if (denominator >= -0.00000001) return null;
        // The result is the fraction along the segment at which the plane is crossed. Requiring
        // 0..1 keeps the hit between start and end: a start 2 blocks in front of the plane and an
        // end 2 blocks behind gives 0.5.
        var distance = topLeft.subtract(start).dot(normal) / denominator;
        if (!Double.isFinite(distance) || distance < 0 || distance > 1) return null;
        return project(start.add(direction.scale(distance)));
    }
}
