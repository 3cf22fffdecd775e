package com.solraro.gadgetsandgizmos.lib.control.math;

/** An immutable double-precision 3D vector for the rotation maths. */
public record Vector3(double x, double y, double z) {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    public double magnitude() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
