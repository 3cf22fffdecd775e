/*
 * Gives the signed horizontal yaw angle, in radians, from a forward vector to a desired heading.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/** Signed horizontal-heading error. */
public final class ScmHeadingControl {
    private ScmHeadingControl() {}

    public static double yawError(Vec3 systemForward, Vec3 desiredHeading, double yawRate) {
        Vec3 forward = new Vec3(systemForward.x, 0.0, systemForward.z).normalize();
        Vec3 desired = new Vec3(desiredHeading.x, 0.0, desiredHeading.z).normalize();
        if (forward.lengthSqr() < 1e-12 || desired.lengthSqr() < 1e-12) return 0.0;
        double dot = Math.max(-1.0, Math.min(1.0, forward.dot(desired)));
        double sign = forward.cross(desired).y;
        // Past dot -0.95 the cross term is too small to trust, so the sign comes from the yaw
        // rate, then the cross term, else positive; dot -1 with no rate gives +pi.
        if (dot < -.95) {
            double fallback = Math.abs(yawRate) > .02 ? yawRate : Math.abs(sign) > .05 ? sign : 1.0;
            return Math.copySign(Math.acos(dot), fallback);
        }
        return Math.atan2(sign, dot);
    }
}
