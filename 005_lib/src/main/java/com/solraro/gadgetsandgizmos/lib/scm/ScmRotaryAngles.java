package com.solraro.gadgetsandgizmos.lib.scm;

/** Angle arithmetic in radians. */
public final class ScmRotaryAngles {
    private static final double TURN = Math.PI * 2.0;

    private ScmRotaryAngles() {
    }

    /** The angle taken into (-pi, pi]. */
    public static double wrap(double radians) {
        if (!Double.isFinite(radians)) return 0.0;
        double wrapped = radians % TURN;
        if (wrapped <= -Math.PI) wrapped += TURN;
        else if (wrapped > Math.PI) wrapped -= TURN;
        return wrapped;
    }

    /** The angle plus whole turns that lies nearest the reference. */
    public static double unwrapNear(double radians, double reference) {
        return reference + wrap(radians - reference);
    }
}
