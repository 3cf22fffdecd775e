/*
 * Computes one linear impulse for an explosion hitting a box-shaped craft, with all inputs in a
 * single shared frame. The impulse is applied at the point of the box nearest the explosion and
 * points away from the explosion. Its size is scaled by power, by the box area facing the blast
 * and by a linear distance falloff, then capped at mass times a velocity limit. A non-finite or
 * non-positive input, a box out of reach, a degenerate direction or a zero result gives null
 * instead of an impulse.
 */
package com.nordalix.aeronauticsblastphysics.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Coordinate-frame-free explosion impulse calculation used by the Sable integration. */
public final class BlastImpulseModel {
    /**
     * A squared threshold of 1e-12 is a distance of 1e-6 blocks, below which the explosion counts
     * as touching or inside the box.
     */
    private static final double EPSILON_SQUARED = 1.0E-12D;

    private BlastImpulseModel() {
    }

    public static BlastImpulse calculate(
        final Vector3dc explosionPosition,
        final LocalBounds bounds,
        final Vector3dc centerOfMass,
        final double mass,
        final double explosionPower,
        final double radiusMultiplier,
        final double impulsePerPowerBlock,
        final double maximumEffectiveArea,
        final double maximumVelocityChange
    ) {
        if (!isFinite(explosionPosition) || !isFinite(centerOfMass) || !bounds.isFiniteAndValid()
            || !Double.isFinite(mass) || mass <= 0.0D
            || !Double.isFinite(explosionPower) || explosionPower <= 0.0D
            || !Double.isFinite(radiusMultiplier) || radiusMultiplier <= 0.0D
            || !Double.isFinite(impulsePerPowerBlock) || impulsePerPowerBlock <= 0.0D
            || !Double.isFinite(maximumEffectiveArea) || maximumEffectiveArea <= 0.0D
            || !Double.isFinite(maximumVelocityChange) || maximumVelocityChange <= 0.0D) {
            return null;
        }
        // Power 4 with multiplier 2 gives a reach of 8; the product can still overflow to infinity
        // even after the inputs were checked, hence the second test.
        final double reach = explosionPower * radiusMultiplier;
        if (!Double.isFinite(reach) || reach <= 0.0D) {
            return null;
        }

        // Clamping each axis gives the box point nearest the explosion, and when the explosion is
        // inside the box this point is the explosion position itself.
        final Vector3d applicationPoint = new Vector3d(
            clamp(explosionPosition.x(), bounds.minX(), bounds.maxX()),
            clamp(explosionPosition.y(), bounds.minY(), bounds.maxY()),
            clamp(explosionPosition.z(), bounds.minZ(), bounds.maxZ())
        );
        final Vector3d direction = applicationPoint.sub(explosionPosition, new Vector3d());
        final double distanceSquared = direction.lengthSquared();
        final double distance;
        // When the explosion is inside or on the box, the nearest-point direction is undefined, so
        // the craft is pushed from the explosion toward its centre of mass at full strength, with
        // distance 0.
        if (distanceSquared <= EPSILON_SQUARED) {
            direction.set(centerOfMass).sub(explosionPosition);
            if (direction.lengthSquared() <= EPSILON_SQUARED) {
                return null;
            }
            distance = 0.0D;
        } else {
            distance = Math.sqrt(distanceSquared);
            // The reach test uses the nearest surface point rather than the centre, so a large
            // craft can be hit even when its centre lies beyond reach.
            if (distance >= reach) {
                return null;
            }
        }
        direction.normalize();

        final double projectedArea = projectedBoxArea(bounds, direction);
        final double effectiveArea = Math.min(projectedArea, maximumEffectiveArea);
        if (!Double.isFinite(effectiveArea) || effectiveArea <= 0.0D) {
            return null;
        }

        // Linear falloff: a distance of 2 with a reach of 8 gives 0.75.
        final double falloff = Math.max(0.0D, 1.0D - distance / reach);
        // For example, 2.0 per block × power 4 × area 100 × 0.75 gives 600.
        double impulseMagnitude = impulsePerPowerBlock * explosionPower * effectiveArea * falloff;
        // Mass 10 with a cap of 40 limits the impulse to 400, so the 600 above becomes 400.
        final double maximumImpulse = mass * maximumVelocityChange;
        impulseMagnitude = Math.min(impulseMagnitude, maximumImpulse);
        if (!Double.isFinite(impulseMagnitude) || impulseMagnitude <= 0.0D) {
            return null;
        }
        // mul scales the normalized direction in place, so the returned vector is the push
        // direction multiplied by the final magnitude.
        return new BlastImpulse(applicationPoint, direction.mul(impulseMagnitude), distance, falloff, effectiveArea);
    }

    /**
     * Weights each face area by the matching absolute direction component; for a box 2 wide, 3
     * high and 4 deep seen along +X, this gives 3 × 4 = 12.
     */
    static double projectedBoxArea(final LocalBounds bounds, final Vector3dc unitDirection) {
        final double width = bounds.maxX() - bounds.minX();
        final double height = bounds.maxY() - bounds.minY();
        final double depth = bounds.maxZ() - bounds.minZ();
        return Math.abs(unitDirection.x()) * height * depth
            + Math.abs(unitDirection.y()) * width * depth
            + Math.abs(unitDirection.z()) * width * height;
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean isFinite(final Vector3dc vector) {
        return Double.isFinite(vector.x()) && Double.isFinite(vector.y()) && Double.isFinite(vector.z());
    }

    public record LocalBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Each axis must have a strictly positive extent, so flat or inverted boxes are rejected.
         */
        boolean isFiniteAndValid() {
            return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ)
                && minX < maxX && minY < maxY && minZ < maxZ;
        }
    }

    public record BlastImpulse(
        Vector3d applicationPoint,
        Vector3d impulse,
        double distance,
        double falloff,
        double effectiveArea
    ) {
    }
}
