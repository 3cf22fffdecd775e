/*
 * Spreads a requested force and torque over thruster units by sweeping them in turn, stepping each
 * along the residual error and clamping it into its cone with project. The residuals are updated
 * after every unit, so later units in a sweep see the current error.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Projected-gradient allocator for thruster cones. */
public final class ScmVectorThrustAllocator {
    private ScmVectorThrustAllocator() {}

    public record Result(List<Vec3> forces, double residual) {
        public Result { forces = List.copyOf(forces); }
    }

    public static Result allocate(List<ScmPrecisionAllocator.Unit> units, Vec3 force, Vec3 torque, boolean prioritizeTorque) {
        List<Vec3> values = new ArrayList<>(Collections.nCopies(units.size(), Vec3.ZERO));
        // Torque is weighted by one over the squared longest moment arm, at least 1, and
        // prioritising torque quadruples that weight. An arm of 2 gives weight 0.25, or 1.0 when
        // prioritised.
        double length = Math.max(1.0, units.stream().mapToDouble(unit -> unit.momentArm().length()).max().orElse(1.0));
        final double weight = (prioritizeTorque ? 4.0 : 1.0) / (length * length);
        Vec3 residualForce = force;
        Vec3 residualTorque = torque;
        // Floored at 1 so the stop test and the final ratio stay defined for a zero request.
        final double scale = Math.max(1.0, force.lengthSqr() + torque.lengthSqr() * weight);
        for (int iteration = 0; iteration < 256; iteration++) {
            double moved = 0.0;
            for (int index = 0; index < units.size(); index++) {
                ScmPrecisionAllocator.Unit unit = units.get(index);
                Vec3 old = values.get(index);
                Vec3 arm = unit.momentArm();
                Vec3 gradient = residualForce.add(residualTorque.cross(arm).scale(weight));
                // The step is one over 1 + |arm|²·weight, so an arm of 2 at weight 0.25 gives a
                // step of 0.5.
                double step = 1.0 / (1.0 + arm.lengthSqr() * weight);
                Vec3 next = project(old.add(gradient.scale(step)), unit.force(), unit.coneDegrees());
                Vec3 delta = next.subtract(old);
                values.set(index, next);
                residualForce = residualForce.subtract(delta);
                // Subtracting only this unit's change keeps both residuals current without
                // re-summing every unit.
                residualTorque = residualTorque.subtract(arm.cross(delta));
                moved += delta.lengthSqr();
            }
            if (moved <= scale * 1.0e-14) break;
        }
        double residual = Math.sqrt((residualForce.lengthSqr() + residualTorque.lengthSqr() * weight) / scale);
        return new Result(values, residual);
    }

    /**
     * Pulls vector into the cone around nominal whose half-angle is
     * ScmThrustGeometry.coneDegrees(degrees), then caps its length at |nominal|; a near-zero
     * nominal gives zero.
     */
    public static Vec3 project(Vec3 vector, Vec3 nominal, double degrees) {
        double maximum = nominal.length();
        if (maximum <= 1.0e-9) return Vec3.ZERO;
        Vec3 axis = nominal.scale(1.0 / maximum);
        double parallel = vector.dot(axis);
        Vec3 perpendicular = vector.subtract(axis.scale(parallel));
        double lateral = perpendicular.length();
        double radians = Math.toRadians(ScmThrustGeometry.coneDegrees(degrees));
        if (radians <= 1.0e-9) return axis.scale(Math.clamp(parallel, 0.0, maximum));
        // A vector outside the cone moves onto the cone's edge in the plane of the axis and the
        // vector; one lying far enough behind the axis becomes zero through the max.
        if (parallel < 0.0 || lateral > parallel * Math.tan(radians)) {
            Vec3 direction = axis.scale(Math.cos(radians));
            if (lateral > 1.0e-12) direction = direction.add(perpendicular.scale(Math.sin(radians) / lateral));
            vector = direction.scale(Math.max(0.0, parallel * Math.cos(radians) + lateral * Math.sin(radians)));
        }
        double size = vector.length();
        return size > maximum ? vector.scale(maximum / size) : vector;
    }
}
