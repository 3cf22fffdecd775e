/*
 * Converts between world positions and a width-by-height panel: the panel center shows center, the
 * map turns by heading, and worldSpan blocks fit across the longer side. project and unproject are
 * inverses on the horizontal plane, with unproject keeping the center's altitude. clip projects a
 * world segment and trims it to the panel for drawing. The constructor rejects non-finite or
 * non-positive values, so scale never divides by zero.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/**
 * Rectangular map projection around a center position, rotated by a heading.
 *
 * @param center world position at the panel center
 * @param heading rotation of the map in degrees
 * @param worldSpan blocks represented by the panel's longer side
 */
public record NavigationMapProjection(
    Vec3 center,
    double heading,
    int width,
    int height,
    double worldSpan
) {
    public NavigationMapProjection {
        if (
            !NavigationMapData.finite(center)
            || !Double.isFinite(heading)
            || width <= 0
            || height <= 0
            || !Double.isFinite(worldSpan)
            || worldSpan <= 0
        ) {
            throw new IllegalArgumentException("Invalid navigation map frame");
        }
    }

    public record Point(double x, double y) {}

    /** Clipped segment returned in projected panel coordinates. */
    public record Segment(Point from, Point to) {}

    /** Returns the isotropic scale from blocks to panel units. */
    public double scale() {
        // A 200 by 100 panel showing 400 blocks gives 0.5 units per block on both axes.
        return Math.max(width, height) / worldSpan;
    }

    /** Rotates the horizontal offset from the center by the heading and scales it to panel units. */
    public Point project(Vec3 world) {
        final var radians = Math.toRadians(NavigationHeading.normalize(heading));
        final var east = world.x - center.x;
        final var south = world.z - center.z;
        // World x is east and z is south: at heading 0 east maps right and south maps down, and at
        // heading 90 a point 10 blocks east appears 10 blocks above the center.
        final var right = east * Math.cos(radians) + south * Math.sin(radians);
        final var down = -east * Math.sin(radians) + south * Math.cos(radians);
        return new Point(
            width * 0.5 + right * scale(),
            height * 0.5 + down * scale()
        );
    }

    /** Inverts a panel point at fixed center altitude. */
    public Vec3 unproject(double x, double y) {
        final var radians = Math.toRadians(NavigationHeading.normalize(heading));
        // Removes the centering and scale, then applies the inverse rotation; the vertical panel
        // offset, positive downward, is rotated back together with the horizontal one.
        final var right = (x - width * 0.5) / scale();
        final var forward = (y - height * 0.5) / scale();
        return center.add(
            right * Math.cos(radians) - forward * Math.sin(radians),
            0,
            right * Math.sin(radians) + forward * Math.cos(radians)
        );
    }

    /** Returns whether a projected point lies on or inside the closed panel bounds. */
    public boolean contains(Point point) {
        return point.x >= 0
            && point.x <= width
            && point.y >= 0
            && point.y <= height;
    }

    /** Projects both endpoints and clips the segment to the panel without changing its orientation. */
    public Optional<Segment> clip(Vec3 start, Vec3 end) {
        if (!NavigationMapData.finite(start) || !NavigationMapData.finite(end)) {
            return Optional.empty();
        }
        final var projectedStart = project(start);
        final var projectedEnd = project(end);
        final var dx = projectedEnd.x - projectedStart.x;
        final var dy = projectedEnd.y - projectedStart.y;
        var entry = 0.0;
        var exit = 1.0;
        // Projection can overflow to infinity even for finite world points, so such segments are
        // dropped.
        if (
            !Double.isFinite(projectedStart.x)
            || !Double.isFinite(projectedStart.y)
            || !Double.isFinite(dx)
            || !Double.isFinite(dy)
        ) {
            return Optional.empty();
        }
        // Uses Liang-Barsky clipping: the segment is start + t(end - start) for t in 0..1, and
        // each p, q pair tests the left, right, top or bottom edge.
        final var p = new double[] {
            -dx, dx, -dy, dy
        };
        final var q = new double[] {
            projectedStart.x,
            width - projectedStart.x,
            projectedStart.y,
            height - projectedStart.y
        };
        for (var i = 0; i < 4; i++) {
            // A segment parallel to an edge is rejected only when it lies outside that edge.
            if (Math.abs(p[i]) < 1.0e-12) {
                if (q[i] < 0) return Optional.empty();
                continue;
            }
            final var crossing = q[i] / p[i];
            // Entering crossings raise entry and leaving ones lower exit, and once entry passes
            // exit the segment misses the panel. From (-10, 50) to (110, 50) on a 100 by 100
            // panel, entry is 1/12 and exit 11/12, giving (0, 50) to (100, 50).
            if (p[i] < 0) {
                entry = Math.max(entry, crossing);
            } else {
                exit = Math.min(exit, crossing);
            }
            if (entry > exit) return Optional.empty();
        }
        return Optional.of(new Segment(
            new Point(projectedStart.x + entry * dx, projectedStart.y + entry * dy),
            new Point(projectedStart.x + exit * dx, projectedStart.y + exit * dy)
        ));
    }
}
