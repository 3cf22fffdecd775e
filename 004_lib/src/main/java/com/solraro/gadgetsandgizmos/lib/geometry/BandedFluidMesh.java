/*
 * Builds the polygons of a box partly filled with fluid whose up direction may point anywhere,
 * with the filled part split into colored bands. Projection turns a volume fraction into a level
 * along up by bisecting an exact volume-below-level function. build clips the six box faces
 * between consecutive band levels. Unless the box is full, it closes the top with a cap made from
 * the points where the surface plane cuts the box.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import com.solraro.gadgetsandgizmos.lib.color.WeightedColorGradient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class BandedFluidMesh {
    public record Face(List<Vec3> vertices, Vec3 normal, Direction textureFace, int color) {
        public Face { vertices = List.copyOf(vertices); }
    }

    public static final class Projection {
        private final double min;
        private final double denominator;
        private final double[] lengths;
        private final double span;
        private final Vec3 normal;

        public Projection(AABB bounds, Vector3fc up) {
            this(bounds, new Vec3(up.x(), up.y(), up.z()).normalize());
        }

        /**
         * values hold each axis extent projected onto the normal; their sum, span, is the box's
         * extent along the normal, and min is its lowest projection. Shares under a millionth of
         * span are dropped, and one always survives since the largest is at least span / 3.
         * denominator is n! times the product of the kept lengths. Example: up (0,1,0) on a 1x2x1
         * box keeps [2] with denominator 2.
         */
        private Projection(AABB bounds, Vec3 normal) {
            if (!Double.isFinite(normal.lengthSqr()) || normal.lengthSqr() < 1.0e-12 || bounds.getXsize() <= 0 || bounds.getYsize() <= 0 || bounds.getZsize() <= 0) throw new IllegalArgumentException("Fluid projection requires positive bounds and a finite upward direction");
            this.normal = normal;
            var values = new double[]{Math.abs(normal.x) * bounds.getXsize(), Math.abs(normal.y) * bounds.getYsize(), Math.abs(normal.z) * bounds.getZsize()};
            this.span = values[0] + values[1] + values[2];
            min = normal.dot(bounds.getCenter()) - span * .5;
            var active = new ArrayList<Double>();
            for (var val : values) if (val > span * 1.0e-6) active.add(val);
            lengths = active.stream().mapToDouble(Double::doubleValue).toArray();
            var product = lengths.length == 3 ? 6.0 : lengths.length;
            for (var val : lengths) product *= val;
            denominator = product;
        }

        /**
         * Forty bisection steps narrow the level to span times 2^-40. In the 1x2x1 example, a
         * fraction of 0.25 gives min + 0.5.
         */
        public double height(double fraction) {
            if (fraction <= 0) return min;
            if (fraction >= 1) return min + span;
            var low = 0.0;
            var high = span;
            for (var idx = 0; idx < 40; idx++) {
                var mid = (low + high) * .5;
                if (fraction(mid) < fraction) low = mid;
                else high = mid;
            }
            return min + (low + high) * .5;
        }

        public double fractionAt(double x, double y, double z) {
            return fraction(normal.x * x + normal.y * y + normal.z * z - min);
        }

        // Inclusion-exclusion over the box orthogonally projected onto the fluid direction.
        private double fraction(double level) {
            var total = 0.0;
            for (var val : lengths) total += val;
            // The volume below a level is one minus the volume above it, so levels past the
            // midpoint are mirrored.
            if (level > total * .5) return 1 - fraction(total - level);
            var res = 0.0;
            // Each subset of lengths lowers the level by their sum and adds the n-th power of any
            // positive remainder, signed by subset size. A diagonal normal across a unit cube
            // keeps two lengths of about 0.707, and a level of 0.707 gives 0.5.
            for (var mask = 0; mask < 1 << lengths.length; mask++) {
                var val = level;
                for (var idx = 0; idx < lengths.length; idx++) if ((mask & 1 << idx) != 0) val -= lengths[idx];
                if (val <= 0) continue;
                var power = lengths.length == 1 ? val : lengths.length == 2 ? val * val : val * val * val;
                res += (Integer.bitCount(mask) % 2 == 0 ? 1 : -1) * power;
            }
            return Math.clamp(res / denominator, 0, 1);
        }
    }

    public static List<Face> build(AABB bounds, Vector3fc up, float fill, WeightedColorGradient colors) {
        if (!Float.isFinite(fill) || fill < 0 || fill > 1) throw new IllegalArgumentException("Fluid fill must be between zero and one");
        if (!Double.isFinite(bounds.minX + bounds.minY + bounds.minZ + bounds.maxX + bounds.maxY + bounds.maxZ) || bounds.getXsize() <= 0 || bounds.getYsize() <= 0 || bounds.getZsize() <= 0) throw new IllegalArgumentException("Fluid bounds must be finite and have positive volume");
        var normal = new Vec3(up.x(), up.y(), up.z());
        if (!Double.isFinite(normal.lengthSqr()) || normal.lengthSqr() < 1.0e-12) throw new IllegalArgumentException("Fluid upward direction must be finite and non-zero");
        if (fill == 0 || colors.colors().isEmpty()) return List.of();

        normal = normal.normalize();
        var box = box(bounds);
        var levels = new Projection(bounds, normal);
        var res = new ArrayList<Face>();
        // Each band runs from the previous band's top to fill * band.end() of the volume, so bands
        // tile the filled range without gaps.
        var low = levels.height(0);
        var bands = colors.bands();
        for (var band : bands) {
            var high = levels.height(fill * band.end());
            for (var face : box) {
                // A band starting at 0 needs no lower clip, and the upper clip is skipped once the
                // band reaches a fraction of 1. Faces left with fewer than three points are
                // dropped.
                var points = band.start() == 0 ? face.vertices : clip(face.vertices, normal, low, true);
                if (fill * band.end() < 1) points = clip(points, normal, high, false);
                if (points.size() >= 3) res.add(new Face(points, face.normal, face.textureFace, band.color()));
            }
            low = high;
        }
        // A full box needs no cap since its own faces close it. The cap takes the last band's
        // color and uses the axis direction nearest to up as its texture face.
        if (fill < 1) {
            var points = cap(box, normal, low);
            if (points.size() >= 3) res.add(new Face(points, normal, Direction.getNearest((float) normal.x, (float) normal.y, (float) normal.z), bands.getLast().color()));
        }
        return List.copyOf(res);
    }

    private static List<Face> box(AABB b) {
        double x0 = b.minX, y0 = b.minY, z0 = b.minZ, x1 = b.maxX, y1 = b.maxY, z1 = b.maxZ;
        return List.of(
                face(Direction.DOWN, new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1)),
                face(Direction.UP, new Vec3(x0, y1, z0), new Vec3(x0, y1, z1), new Vec3(x1, y1, z1), new Vec3(x1, y1, z0)),
                face(Direction.NORTH, new Vec3(x0, y0, z0), new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y0, z0)),
                face(Direction.SOUTH, new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1)),
                face(Direction.WEST, new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z1), new Vec3(x0, y1, z0)),
                face(Direction.EAST, new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x1, y0, z1)));
    }

    private static Face face(Direction d, Vec3... vertices) {
        // Color 0 is never emitted, because build copies each face with a band color.
        return new Face(List.of(vertices), new Vec3(d.getStepX(), d.getStepY(), d.getStepZ()), d, 0);
    }

    /**
     * Keeps the part of the polygon above or below the plane, with points on the plane counting as
     * inside. A crossing edge is cut at prevDist / (prevDist - dist), so distances 0.2 and -0.6
     * cut it a quarter of the way along.
     */
    private static List<Vec3> clip(List<Vec3> source, Vec3 normal, double level, boolean above) {
        if (source.isEmpty()) return source;
        var res = new ArrayList<Vec3>();
        var prev = source.getLast();
        var prevDist = prev.dot(normal) - level;
        var prevInside = above ? prevDist >= 0 : prevDist <= 0;
        for (var point : source) {
            var dist = point.dot(normal) - level;
            var inside = above ? dist >= 0 : dist <= 0;
            if (inside != prevInside) res.add(prev.lerp(point, prevDist / (prevDist - dist)));
            if (inside) res.add(point);
            prev = point;
            prevDist = dist;
            prevInside = inside;
        }
        return res;
    }

    /**
     * Every box edge belongs to two faces, so addPoint merges the repeated crossings, treating
     * points within 1e-8 of each other as one.
     */
    private static List<Vec3> cap(List<Face> box, Vec3 n, double level) {
        var points = new ArrayList<Vec3>();
        for (var face : box) {
            var prev = face.vertices.getLast();
            var prevDist = prev.dot(n) - level;
            for (var point : face.vertices) {
                var dist = point.dot(n) - level;
                if (Math.abs(dist) < 1.0e-9) addPoint(points, point);
                if (prevDist * dist < 0) addPoint(points, prev.lerp(point, prevDist / (prevDist - dist)));
                prev = point;
                prevDist = dist;
            }
        }
        if (points.size() < 3) return List.of();
        var center = Vec3.ZERO;
        for (var point : points) center = center.add(point);
        var origin = center.scale(1 / (double) points.size());
        // X replaces Y as the reference when up is nearly vertical, which keeps the cross product
        // well away from zero. Tangent, bitangent and up then form a right-handed basis.
        var tangent = (Math.abs(n.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).cross(n).normalize();
        var bitangent = n.cross(tangent);
        // A plane section of a box is convex, so sorting by angle around the centroid gives a
        // polygon winding counterclockwise as seen from the up side.
        points.sort(Comparator.comparingDouble(point -> Math.atan2(point.subtract(origin).dot(bitangent), point.subtract(origin).dot(tangent))));
        return points;
    }

    private static void addPoint(List<Vec3> points, Vec3 point) {
        for (var existing : points) if (existing.distanceToSqr(point) < 1.0e-16) return;
        points.add(point);
    }

    private BandedFluidMesh() {}
}
