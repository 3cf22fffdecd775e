package com.solraro.gadgetsandgizmos.lib.scm;

/**
 * State feedback for a double integrator (acceleration drives velocity drives position): gains
 * placed by pole choice, and the acceleration that brings a velocity back to its target.
 */
public final class ScmStateFeedback {
    private ScmStateFeedback() {
    }

    /** Position and rate gains of u = -position * x - rate * x'. */
    public record Gains(double position, double rate) {
    }

    /** The gains whose closed loop has the two real poles (s - a)(s - b). */
    public static Gains ackermann(double firstPole, double secondPole) {
        return new Gains(firstPole * secondPole, -(firstPole + secondPole));
    }

    /** The gains whose closed loop has the poles real +- i * imaginary. */
    public static Gains conjugatePoles(double real, double imaginary) {
        return new Gains(real * real + imaginary * imaginary, -2.0 * real);
    }

    /**
     * The acceleration that moves the velocity toward the target at the given strength (per
     * second), never more than closes the gap within one tick. Zero for a non-positive strength or
     * tick and for non-finite inputs.
     */
    public static double recoveryVelocityAcceleration(double target, double current, double strength, double tickSeconds) {
        if (!Double.isFinite(target) || !Double.isFinite(current) || !Double.isFinite(strength) || !Double.isFinite(tickSeconds)
                || strength <= 0.0 || tickSeconds <= 0.0) return 0.0;
        return (target - current) * Math.min(strength, 1.0 / tickSeconds);
    }
}
