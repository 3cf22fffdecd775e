// Stand-in for Sable: a box turned by an orientation, with a separating-axis overlap test, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public class OrientedBoundingBox3d {
    private final Vector3d position = new Vector3d();
    private final Vector3d dimensions = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    public OrientedBoundingBox3d(LevelReusedVectors sink) {
    }

    /** A box centred on (x, y, z) with full sizes (width, height, depth), turned by the orientation. */
    public OrientedBoundingBox3d(double x, double y, double z, double width, double height, double depth, Quaterniondc orientation, LevelReusedVectors sink) {
        position.set(x, y, z);
        dimensions.set(width, height, depth);
        this.orientation.set(orientation);
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3d getDimensions() {
        return dimensions;
    }

    public Quaterniond getOrientation() {
        return orientation;
    }

    /** Writes the eight corners into the given vectors. */
    public void vertices(Vector3d[] out) {
        for (int i = 0; i < 8; i++) {
            out[i].set(((i & 1) == 0 ? -0.5D : 0.5D) * dimensions.x, ((i & 2) == 0 ? -0.5D : 0.5D) * dimensions.y, ((i & 4) == 0 ? -0.5D : 0.5D) * dimensions.z);
            orientation.transform(out[i]).add(position);
        }
    }

    private Vector3d[] axes() {
        return new Vector3d[] {orientation.transform(new Vector3d(1, 0, 0)), orientation.transform(new Vector3d(0, 1, 0)), orientation.transform(new Vector3d(0, 0, 1))};
    }

    private double radius(Vector3d[] axes, Vector3d axis) {
        return 0.5D * (dimensions.x * Math.abs(axes[0].dot(axis)) + dimensions.y * Math.abs(axes[1].dot(axis)) + dimensions.z * Math.abs(axes[2].dot(axis)));
    }

    /**
     * The separating-axis test of two boxes: writes into penetration the smallest vector that
     * pushes b out of a, or zero when they do not overlap.
     */
    public static void sat(OrientedBoundingBox3d a, OrientedBoundingBox3d b, Vector3d penetration) {
        Vector3d[] axesA = a.axes(), axesB = b.axes();
        java.util.List<Vector3d> tests = new java.util.ArrayList<>(java.util.List.of(axesA));
        tests.addAll(java.util.List.of(axesB));
        for (Vector3d u : axesA) for (Vector3d v : axesB) {
            Vector3d cross = u.cross(v, new Vector3d());
            if (cross.lengthSquared() > 1.0E-12D) tests.add(cross.normalize());
        }
        Vector3d between = new Vector3d(b.position).sub(a.position);
        double best = Double.POSITIVE_INFINITY;
        Vector3d bestAxis = null;
        for (Vector3d axis : tests) {
            double overlap = a.radius(axesA, axis) + b.radius(axesB, axis) - Math.abs(between.dot(axis));
            if (overlap <= 0.0D) {
                penetration.zero();
                return;
            }
            if (overlap < best) {
                best = overlap;
                bestAxis = between.dot(axis) < 0.0D ? new Vector3d(axis).negate() : new Vector3d(axis);
            }
        }
        penetration.set(bestAxis).mul(best);
    }
}
