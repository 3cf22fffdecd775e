package com.solraro.gadgetsandgizmos.lib.control.math;

/**
 * Conversions between quaternions, ZYZ Euler angles (alpha, beta, gamma: R = Rz(alpha) Ry(beta)
 * Rz(gamma)) and XYZ Tait-Bryan angles (roll, pitch, yaw: R = Rx(roll) Ry(pitch) Rz(yaw)), all in
 * radians, and the nearest world compass direction of a heading.
 */
public final class RotationMath {
    private static final double GIMBAL_EPSILON = 1e-9;
    private static final String[] CARDINALS = {"south", "east", "north", "west"};

    private RotationMath() {
    }

    public static Quaternion eulerZyzToQuaternion(Vector3 angles) {
        return axis(2, angles.x()).multiply(axis(1, angles.y())).multiply(axis(2, angles.z()));
    }

    public static Quaternion taitBryanXyzToQuaternion(Vector3 angles) {
        return axis(0, angles.x()).multiply(axis(1, angles.y())).multiply(axis(2, angles.z()));
    }

    /**
     * alpha and gamma in (-pi, pi], beta in [0, pi]. At beta 0 or pi only their sum or difference
     * is defined, so gamma is 0 there.
     */
    public static Vector3 quaternionToEulerZyz(Quaternion rotation) {
        double[][] m = matrix(rotation);
        double beta = Math.acos(Math.clamp(m[2][2], -1.0, 1.0));
        if (Math.sin(beta) > GIMBAL_EPSILON) {
            return new Vector3(Math.atan2(m[1][2], m[0][2]), beta, Math.atan2(m[2][1], -m[2][0]));
        }
        // beta 0: R = Rz(alpha + gamma); beta pi: R = Rz(alpha) Ry(pi) Rz(gamma).
        return m[2][2] > 0 ? new Vector3(Math.atan2(m[1][0], m[0][0]), 0, 0) : new Vector3(Math.atan2(-m[1][0], -m[0][0]), Math.PI, 0);
    }

    /**
     * roll and yaw in (-pi, pi], pitch in [-pi/2, pi/2]. At pitch +-pi/2 only roll is kept and yaw
     * is 0.
     */
    public static Vector3 quaternionToTaitBryanXyz(Quaternion rotation) {
        double[][] m = matrix(rotation);
        double pitch = Math.asin(Math.clamp(m[0][2], -1.0, 1.0));
        if (Math.cos(pitch) > GIMBAL_EPSILON) {
            return new Vector3(Math.atan2(-m[1][2], m[2][2]), pitch, Math.atan2(-m[0][1], m[0][0]));
        }
        return new Vector3(Math.atan2(m[2][1], m[1][1]), pitch, 0);
    }

    /** Nearest compass direction of a heading in radians: 0 south (+Z), pi/2 east (+X), pi north, 3pi/2 west. */
    public static String horizontalCardinal(double radians) {
        if (!Double.isFinite(radians)) throw new IllegalArgumentException("A heading must be finite");
        double quarters = Math.floorMod(Math.round(radians / (Math.PI / 2)), 4L);
        return CARDINALS[(int) quarters];
    }

    /** Nearest compass direction of rotated +Z projected onto the X/Z plane; a vertical one has none. */
    public static String horizontalCardinal(Quaternion rotation) {
        Vector3 forward = rotation.rotate(new Vector3(0, 0, 1));
        if (Math.hypot(forward.x(), forward.z()) < 1e-6) throw new IllegalArgumentException("A vertical rotation has no cardinal direction");
        return horizontalCardinal(Math.atan2(forward.x(), forward.z()));
    }

    private static Quaternion axis(int axis, double radians) {
        return Quaternion.fromAxisAngle(new Vector3(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0), radians);
    }

    private static double[][] matrix(Quaternion rotation) {
        Quaternion q = rotation.normalized();
        double x = q.x(), y = q.y(), z = q.z(), w = q.w();
        return new double[][] {
                {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
                {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
                {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)}};
    }
}
