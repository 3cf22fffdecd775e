package com.solraro.gadgetsandgizmos.lib.control.math;

/** A rotation quaternion in XYZW order; angles are in radians. */
public record Quaternion(double x, double y, double z, double w) {
    public static final Quaternion IDENTITY = new Quaternion(0, 0, 0, 1);

    /** A rotation given as a unit axis and its angle in radians. */
    public record AxisAngle(Vector3 axis, double radians) {
    }

    /**
     * The rotation by radians about axis, which need not be of unit length. A zero-length axis gives
     * the identity; a non-finite axis or angle is rejected.
     */
    public static Quaternion fromAxisAngle(Vector3 axis, double radians) {
        if (!axis.isFinite() || !Double.isFinite(radians)) throw new IllegalArgumentException("A rotation requires a finite axis and angle");
        double length = axis.magnitude();
        if (length == 0) return IDENTITY;
        double s = Math.sin(radians / 2) / length;
        return new Quaternion(axis.x() * s, axis.y() * s, axis.z() * s, Math.cos(radians / 2));
    }

    /** This quaternion scaled to unit length; a zero or non-finite quaternion is rejected. */
    public Quaternion normalized() {
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        if (length == 0 || !Double.isFinite(length)) throw new IllegalArgumentException("A rotation requires a nonzero finite quaternion");
        return new Quaternion(x / length, y / length, z / length, w / length);
    }

    /** The Hamilton product: the result rotates by o first, then by this. */
    public Quaternion multiply(Quaternion o) {
        return new Quaternion(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    /** The vector rotated by this (normalized) rotation. */
    public Vector3 rotate(Vector3 v) {
        Quaternion q = normalized();
        Quaternion r = q.multiply(new Quaternion(v.x(), v.y(), v.z(), 0)).multiply(new Quaternion(-q.x, -q.y, -q.z, q.w));
        return new Vector3(r.x, r.y, r.z);
    }

    /**
     * The shortest angle (0..pi) and its unit axis. The identity rotation has angle 0 about +X.
     */
    public AxisAngle axisAngle() {
        Quaternion q = normalized();
        if (q.w < 0) q = new Quaternion(-q.x, -q.y, -q.z, -q.w);
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        if (sin < 1e-12) return new AxisAngle(new Vector3(1, 0, 0), 0);
        return new AxisAngle(new Vector3(q.x / sin, q.y / sin, q.z / sin), 2 * Math.atan2(sin, q.w));
    }
}
