/*
 * Computes recovery accelerations along a desired up direction by handing the vertical part of
 * velocity to ScmMotionDamping.stopLinear; both methods return zero for null inputs, a near-zero
 * up vector or a non-finite vertical speed.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

public final class ScmHoverControl {
    private ScmHoverControl() {}

    public static Vec3 descentRecovery(Vec3 linearVelocity, Vec3 desiredUp, double maximumAcceleration, double tickSeconds) { 
        if (linearVelocity == null || desiredUp == null || desiredUp.lengthSqr() <= 1e-12) return Vec3.ZERO; 
        Vec3 up = desiredUp.normalize();
        double vertical = linearVelocity.dot(up);
        // Only sinking is corrected: climbing or zero vertical speed gets no recovery.
        if (!Double.isFinite(vertical) || vertical >= 0.0) return Vec3.ZERO; 
        return ScmMotionDamping.stopLinear(up.scale(vertical), maximumAcceleration, tickSeconds);
    }

    public static Vec3 verticalRecovery(Vec3 linearVelocity, Vec3 desiredUp, double maximumAcceleration, double tickSeconds) {
        if (linearVelocity == null || desiredUp == null || desiredUp.lengthSqr() <= 1e-12) return Vec3.ZERO;
        Vec3 up = desiredUp.normalize();
        double vertical = linearVelocity.dot(up);
        if (!Double.isFinite(vertical)) return Vec3.ZERO;
        // Damps both climb and sink along the support direction.
        return ScmMotionDamping.stopLinear(up.scale(vertical), maximumAcceleration, tickSeconds);
    }
}
