/*
 * Builds a 3D convex hull incrementally and tests point containment. A starting tetrahedron comes
 * from spread-out points. Each point then removes the faces it lies in front of and is joined to
 * the horizon edges those faces leave. All faces are oriented away from the tetrahedron's
 * centroid, so a point is inside when it is not in front of any face.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Convex hull of a point set, used to test whether a point lies inside it. */
public final class ConvexHull3d {
    /**
     * Tolerance on unnormalized plane distances, so its effect scales with face size.
     */
    private static final double EPSILON = 1.0e-7;
    private final List<Face> faces;

    public record Point(double x, double y, double z) {
        Point subtract(Point other) {
            return new Point(x - other.x, y - other.y, z - other.z);
        }

        Point cross(Point other) {
            return new Point(
                    y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x);
        }

        double dot(Point other) {
            return x * other.x + y * other.y + z * other.z;
        }
    }

    private ConvexHull3d(List<Face> faces) {
        this.faces = List.copyOf(faces);
    }

    public static ConvexHull3d of(List<Point> points) {
        // Fewer than four points, or coplanar ones, give a hull with no faces, for which contains
        // always returns false.
        if (points.size() < 4) return new ConvexHull3d(List.of());
        Point a = points.getFirst();
        // a is the first point, b the point farthest from it, c the point farthest from line ab,
        // and d the point farthest from plane abc.
        Point b = a;
        double best = 0.0;
        for (Point point : points) {
            Point offset = point.subtract(a);
            double distance = offset.dot(offset);
            if (distance > best) {
                best = distance;
                b = point;
            }
        }
        Point ab = b.subtract(a);
        Point c = a;
        best = 0.0;
        for (Point point : points) {
            Point normal = ab.cross(point.subtract(a));
            double distance = normal.dot(normal);
            if (distance > best) {
                best = distance;
                c = point;
            }
        }
        Point normal = ab.cross(c.subtract(a));
        Point d = a;
        best = 0.0;
        for (Point point : points) {
            double distance = Math.abs(normal.dot(point.subtract(a)));
            if (distance > best) {
                best = distance;
                d = point;
            }
        }
        // best is the scaled volume term from d, so a flat point set ends here with an empty hull.
        if (best <= EPSILON) return new ConvexHull3d(List.of());

        // The centroid stays inside as the hull grows, so it fixes which side of every face is
        // inward.
        Point inside = new Point((a.x + b.x + c.x + d.x) / 4.0,
                (a.y + b.y + c.y + d.y) / 4.0, (a.z + b.z + c.z + d.z) / 4.0);
        var faces = new ArrayList<>(List.of(face(a, b, c, inside), face(a, d, b, inside),
                face(a, c, d, inside), face(b, d, c, inside)));
        for (Point point : points) {
            var visible = new ArrayList<Face>();
            // An edge shared by two visible faces is met once in each direction and cancels. What
            // remains is the horizon loop around the visible region.
            var boundary = new LinkedHashMap<Edge, Edge>();
            for (Face face : faces) {
                // Faces the point lies behind or on are kept; a point with no visible face is
                // already inside.
                if (face.distance(point) <= EPSILON) continue;
                visible.add(face);
                edge(boundary, face.a, face.b);
                edge(boundary, face.b, face.c);
                edge(boundary, face.c, face.a);
            }
            if (visible.isEmpty()) continue;
            faces.removeAll(visible);
            for (Edge edge : boundary.values()) {
                Face next = face(edge.a, edge.b, point, inside);
                // Skips zero-area faces from a point collinear with a horizon edge.
                if (next.normal.dot(next.normal) > EPSILON * EPSILON) faces.add(next);
            }
        }
        return new ConvexHull3d(faces);
    }

    public boolean contains(double x, double y, double z) {
        // Non-finite coordinates are rejected outright.
        if (faces.isEmpty() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        Point point = new Point(x, y, z);
        for (Face face : faces) {
            // Points on a face within the tolerance still count as inside.
            if (face.distance(point) > EPSILON) return false;
        }
        return true;
    }

    private static Face face(Point a, Point b, Point c, Point inside) {
        Point normal = b.subtract(a).cross(c.subtract(a));
        // Swapping b and c flips the normal so it points away from the interior.
        if (normal.dot(inside.subtract(a)) > 0.0) return new Face(a, c, b,
                new Point(-normal.x, -normal.y, -normal.z));
        return new Face(a, b, c, normal);
    }

    private static void edge(Map<Edge, Edge> edges, Point a, Point b) {
        // Removing the reversed edge, if present, cancels an edge shared with an earlier visible
        // face.
        if (edges.remove(new Edge(b, a)) == null) {
            Edge edge = new Edge(a, b);
            edges.put(edge, edge);
        }
    }

    private record Edge(Point a, Point b) {
    }

    private record Face(Point a, Point b, Point c, Point normal) {
        /**
         * Signed and scaled by the normal's length; positive means the point is outside this face.
         */
        double distance(Point point) {
            return normal.dot(point.subtract(a));
        }
    }
}
