/*
 * Tracks a shaft angle that moves through a set travel distance. start sets the remaining degrees
 * without resetting the angle, advance spends them one call at a time in the direction of the
 * speed, and restore reloads both values. The angle accumulates across runs and is never wrapped.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

public final class SequencedShaftAngle {
    private double angleDegrees;
    private double remainingDegrees;

    public void start(double travelDegrees) {
        if (Double.isNaN(travelDegrees) || travelDegrees < 0.0) {
            throw new IllegalArgumentException("Shaft travel must be nonnegative");
        }
        this.remainingDegrees = travelDegrees;
    }

    public void advance(float rotationSpeed) {
        // Once remaining reaches zero, further speed is ignored until the next start.
        if (!Float.isFinite(rotationSpeed) || rotationSpeed == 0.0f || remainingDegrees == 0.0) {
            return;
        }
        // Each call moves 0.3 degrees per unit of speed, capped by what remains; speed 32 gives
        // 9.6, but with 5 remaining it gives 5.
        double step = Math.min(Math.abs(rotationSpeed * 0.3), remainingDegrees);
        angleDegrees += Math.copySign(step, rotationSpeed);
        remainingDegrees = Math.max(0.0, remainingDegrees - step);
    }

    public void restore(double persistedAngleDegrees, double persistedRemainingDegrees) {
        if (!Double.isFinite(persistedAngleDegrees)) {
            throw new IllegalArgumentException("Shaft angle must be finite");
        }
        // start rejects a NaN or negative remaining value before the angle is overwritten.
        start(persistedRemainingDegrees);
        angleDegrees = persistedAngleDegrees;
    }

    public double angleDegrees() {
        return angleDegrees;
    }

    public double remainingDegrees() {
        return remainingDegrees;
    }
}
