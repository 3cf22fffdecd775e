/*
 * Keeps a smoothed up direction that lags and wobbles behind changes in orientation. localUp turns
 * a view-space up vector into model space, and update drives a damped spring from the last up
 * toward that target, using the time since the previous call. up, velocity and prevTime carry over
 * between calls, and a time that runs backward or jumps by more than 10 resets the spring.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import org.joml.Matrix3f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FluidSurfaceMotion {
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f velocity = new Vector3f();
    private double prevTime = Double.NaN;

    /**
     * Inverts the upper 3x3 of the model-view matrix and maps viewUp into model space, falling
     * back to +Y when the matrix is singular or the result is non-finite or near zero.
     */
    public static Vector3f localUp(Matrix4fc modelView, Vector3fc viewUp) {
        Matrix3f inverse = new Matrix3f(modelView);
        if (!Float.isFinite(inverse.determinant()) || Math.abs(inverse.determinant()) < 1.0E-9F) {
            return new Vector3f(0.0F, 1.0F, 0.0F);
        }
        Vector3f res = inverse.invert().transform(new Vector3f(viewUp));
        return res.isFinite() && res.lengthSquared() > 1.0E-8F ? res.normalize() : new Vector3f(0.0F, 1.0F, 0.0F);
    }

    /**
     * A zero or non-finite target counts as +Y, and a non-finite time counts as 0.
     */
    public Vector3f update(Vector3fc target, double time) {
        Vector3f direction = new Vector3f(target);
        if (!direction.isFinite() || direction.lengthSquared() < 1.0E-8F) {
            direction.set(0.0F, 1.0F, 0.0F);
        }

        direction.normalize();
        if (!Double.isFinite(time)) {
            time = 0.0;
        }

        double elapsed = time - this.prevTime;
        // The first call, a backward step or a gap over 10 snaps to the target with no motion,
        // while an elapsed time of exactly 0 leaves the state unchanged.
        if (!Double.isFinite(this.prevTime) || elapsed < 0.0 || elapsed > 10.0) {
            this.up.set(direction);
            this.velocity.zero();
        } else if (elapsed > 0.0) {
            // Damped spring pulling "up" toward the target, integrated in fixed substeps.
            Vector3f force = new Vector3f();
            // Elapsed time is divided by 20 and integrated in substeps of at most 1/120; an
            // elapsed value of 1 gives 0.05, which is 6 substeps.
            float remaining = (float)(elapsed / 20.0);
            while (remaining > 0.0F) {
                float step = Math.min(remaining, 0.008333334F);
                float dot = Math.clamp(this.up.dot(direction), -1.0F, 1.0F);
                // The force is the target's component perpendicular to up. When up points exactly
                // opposite, that component vanishes, so an arbitrary axis perpendicular to up is
                // used instead.
                force.set(direction).fma(-dot, this.up);
                if (force.lengthSquared() < 1.0E-10F && dot < 0.0F) {
                    force.set(Math.abs(this.up.y) < 0.9F ? 0.0F : 1.0F, Math.abs(this.up.y) < 0.9F ? 1.0F : 0.0F, 0.0F)
                            .cross(this.up);
                }
                if (force.lengthSquared() > 1.0E-10F) {
                    // The pull grows with the angle: with a 90° gap and a step of 1/120 it is π/2
                    // × 90 / 120 ≈ 1.18.
                    force.normalize().mul((float)Math.acos(dot) * 90.0F * step);
                }
                // Exponential damping follows, and then velocity is projected onto the plane
                // perpendicular to up, so it only turns up rather than stretching it.
                this.velocity.add(force).mul((float)Math.exp(-10.0F * step));
                this.velocity.fma(-this.velocity.dot(this.up), this.up);
                this.up.fma(step, this.velocity);
                if (this.up.lengthSquared() < 1.0E-8F) {
                    this.up.set(direction);
                }
                this.up.normalize();
                remaining -= step;
            }

        }

        this.prevTime = time;
        // A copy is returned so that callers cannot change the internal up vector.
        return new Vector3f(this.up);
    }
}
