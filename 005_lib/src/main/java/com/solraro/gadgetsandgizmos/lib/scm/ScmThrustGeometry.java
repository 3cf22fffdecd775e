package com.solraro.gadgetsandgizmos.lib.scm;

/** Angles of the thrust a vectoring actuator can point. */
public final class ScmThrustGeometry {
    private ScmThrustGeometry() {
    }

    /** A cone half angle held to 0..90 degrees; NaN gives 0. */
    public static double coneDegrees(double halfAngleDegrees) {
        return Double.isNaN(halfAngleDegrees) ? 0.0 : Math.clamp(halfAngleDegrees, 0.0, 90.0);
    }
}
