/*
 * Turns distance to a goal into a commanded speed. ScmSpeedControl.stoppingSpeed gives the speed
 * limited by stopping distance, and requestedSpeed scales it by throttle or caps it by an
 * ScmSpeedLimit. The braking rate fed to it comes from the model's authority along the forward
 * body direction, or from a fallback. scanSpeed extrapolates speed under the model's acceleration.
 * Non-finite inputs are turned into finite, non-negative values throughout.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Distance-to-speed policy for SCM navigation: stopping-distance limited speed,
 * braking acceleration from the model when available, and finite fallbacks.
 */
public final class ScmNavigationSpeed {
    private ScmNavigationSpeed() {
    }

    /**
     * @param fallback acceleration used when the model is missing or reports no
     *                 braking capability along the direction.
     */
    public static double brakingAcceleration(
            @Nullable ScmAdaptiveStateModel model,
            Vec3 forwardBody,
            double fallback
    ) {
        if (model != null && model.available() && forwardBody.lengthSqr() > 1e-12) {
            // Uses authority with both flags false, while scanSpeed passes (false, true) for
            // acceleration. Only a finite value above 1e-8 is accepted.
            double emitterBraking = model.authority(forwardBody.normalize(), false, false);
            if (Double.isFinite(emitterBraking) && emitterBraking > 1e-8) {
                return emitterBraking;
            }
        }
        // Never returns zero, a negative or a non-finite value. A fallback of −3, NaN or infinity
        // gives 1e-8.
        return Double.isFinite(fallback) ? Math.max(1e-8, fallback) : 1e-8;
    }

    public static double requestedSpeed(
            double throttle,
            double distance,
            double entryTolerance,
            double inputResponseSeconds,
            double brakingAcceleration
    ) {
        // A throttle of 1.5 gives full speed, −0.2 stops, and NaN gives 0.
        double commandedFraction = Double.isFinite(throttle)
                ? Math.clamp(throttle, 0.0, 1.0)
                : 0.0;
        return commandedFraction * ScmSpeedControl.stoppingSpeed(
                distance,
                entryTolerance,
                inputResponseSeconds,
                brakingAcceleration
        );
    }

    public static double requestedSpeed(
            double throttle,
            double distance,
            double entryTolerance,
            double inputResponseSeconds,
            double brakingAcceleration,
            ScmSpeedLimit speedLimit
    ) {
        double stoppingSpeed = ScmSpeedControl.stoppingSpeed(
                distance,
                entryTolerance,
                inputResponseSeconds,
                brakingAcceleration
        );
        // The min keeps the result at or below the stopping speed whatever percentage returns.
        return Math.min(stoppingSpeed, speedLimit.percentage(throttle, stoppingSpeed));
    }

    /**
     * Predicts the speed reached after accelerating along the direction for the
     * given time, using the model's acceleration authority.
     */
    public static double scanSpeed(
            @Nullable ScmAdaptiveStateModel model,
            Vec3 direction,
            double currentSpeed,
            double deltaSeconds
    ) {
        // Negative or non-finite current speed counts as 0.
        double speed = Double.isFinite(currentSpeed) ? Math.max(0.0, currentSpeed) : 0.0;
        if (model == null || !model.available() || direction.lengthSqr() <= 1e-12) {
            return speed;
        }
        double emitterAcceleration = model.authority(direction.normalize(), false, true);
        double dt = Double.isFinite(deltaSeconds) ? Math.max(0.0, deltaSeconds) : 0.0;
        // Negative or non-finite acceleration adds nothing. For example, speed 4, acceleration 10
        // and dt 0.05 give 4.5.
        return speed + (Double.isFinite(emitterAcceleration) ? Math.max(0.0, emitterAcceleration) : 0.0) * dt;
    }
}
