/*
 * Pure helpers for values changing over time: rising-edge detection, stepping toward a target and
 * linear blending. Each tolerates non-finite input.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

public final class GraphTransitions {
    private GraphTransitions() {
    }

    public static boolean risingEdge(final boolean previous, final boolean current) {
        return !previous && current;
    }

    public static double approach(final double value, final double target, final double step) {
        // A non-finite current value restarts from 0.0, and a non-finite target or step leaves the
        // value where it is. The sign of step is ignored and the result never overshoots:
        // approach(0.8, 1.0, 0.5) gives 1.0.
        final var current = Double.isFinite(value) ? value : 0.0;
        if (!Double.isFinite(target) || !Double.isFinite(step)) {
            return current;
        }
        final var speed = Math.abs(step);
        return current < target
                ? Math.min(target, current + speed)
                : Math.max(target, current - speed);
    }

    public static double interpolate(final double value, final double target, final double phase) {
        final var first = Double.isFinite(value) ? value : 0.0;
        final var second = Double.isFinite(target) ? target : first;
        // Phase is clamped to [0,1] and NaN counts as 0. The endpoints return the inputs exactly,
        // avoiding rounding from the blend; for example, interpolate(2, 6, 0.25) gives 3.
        final var alpha = Double.isFinite(phase) ? Math.max(0.0, Math.min(1.0, phase)) : 0.0;
        if (alpha == 0.0) {
            return first;
        }
        if (alpha == 1.0) {
            return second;
        }
        return (1.0 - alpha) * first + alpha * second;
    }
}
