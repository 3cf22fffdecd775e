/*
 * Combines the orientation of every live body in a connected Sable topology into one mass-weighted
 * frame. `sample` gets each body's forward and up axes from `SableSubLevelOrientationApi`, and its
 * mass and angular velocity from `SableSubLevelTelemetryApi`. It adds them up weighted by mass,
 * then turns the sums into a unit up axis and a forward axis made perpendicular to it. The
 * `Snapshot` constructor cleans every field again, so even unavailable snapshots carry usable unit
 * axes.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Samples one orientation frame for a Sable physical connection component.
 */
public final class SableAssemblyOrientationApi {
    private SableAssemblyOrientationApi() {}

    /**
     * Uses one mass-weighted orientation frame for the whole component.
     */
    public static Snapshot sample(@Nullable SableAssemblyTopologyApi.Topology topology) {
        // The root id is read before the availability check, so an unavailable snapshot still
        // names its component.
        UUID rootId = topology == null ? null : topology.rootSubLevelId();
        if (topology == null || !topology.available() || topology.bodies().isEmpty()) {
            return Snapshot.unavailable(rootId);
        }

        Vec3 forward = Vec3.ZERO;
        Vec3 up = Vec3.ZERO;
        Vec3 angularVelocity = Vec3.ZERO;
        double totalMass = 0.0D;
        for (SableAssemblyTopologyApi.Body body : topology.bodies()) {
            ServerSubLevel subLevel = body == null ? null : body.subLevel();
            if (subLevel == null || subLevel.isRemoved()) continue;
            SableSubLevelOrientationApi.Snapshot bodyOrientation = SableSubLevelOrientationApi.sample(subLevel);
            if (!bodyOrientation.orientationAvailable()) continue;
            SableSubLevelTelemetryApi.Snapshot telemetry = SableSubLevelTelemetryApi.sample(subLevel);
            // A body with no mass reading counts as mass 1, so it still adds to the average
            // instead of being dropped.
            double mass = telemetry.massAvailable() ? telemetry.mass() : 1.0D;
            forward = forward.add(bodyOrientation.forward().scale(mass));
            up = up.add(bodyOrientation.up().scale(mass));
            angularVelocity = angularVelocity.add(telemetry.angularVelocity().scale(mass));
            totalMass += mass;
        }
        // If no body contributed (all removed or without an orientation), `totalMass` stays 0 and
        // the frame is reported unavailable.
        if (!Double.isFinite(totalMass) || totalMass <= 1.0E-9D) {
            return Snapshot.unavailable(rootId);
        }

        Vec3 normalizedUp = direction(up, new Vec3(0.0D, 1.0D, 0.0D));
        // Removes the part of `forward` that lies along `up`, which makes the two axes
        // perpendicular. For example, with up (0,1,0) and forward (1,1,0), the dot product is 1,
        // so forward becomes (1,0,0).
        Vec3 normalizedForward = forward.subtract(normalizedUp.scale(forward.dot(normalizedUp)));
        // Forward can collapse to near zero, for example when it is parallel to up or when
        // opposing bodies cancel out. In that case a direction derived from up takes its place.
        normalizedForward = direction(normalizedForward, perpendicular(normalizedUp));
        return new Snapshot(
            rootId,
            true,
            totalMass,
            normalizedForward,
            normalizedUp,
            angularVelocity.scale(1.0D / totalMass)
        );
    }

    /**
     * Returns the unit vector, or `fallback` when the vector is null, has a non-finite component,
     * or has a length of 1e-6 or less.
     */
    private static Vec3 direction(Vec3 vector, Vec3 fallback) {
        if (vector == null
            || !Double.isFinite(vector.x)
            || !Double.isFinite(vector.y)
            || !Double.isFinite(vector.z)
            || vector.lengthSqr() <= 1.0E-12D) {
            return fallback;
        }
        return vector.normalize();
    }

    private static Vec3 perpendicular(Vec3 up) {
        // The cross product is taken with world +Y unless `up` is nearly vertical (|y| ≥ 0.9),
        // where that product would be tiny. In that case -Z is used. For up (0,1,0),
        // (0,0,-1)×(0,1,0) gives forward (1,0,0).
        Vec3 basis = Math.abs(up.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(0.0D, 0.0D, -1.0D);
        return direction(basis.cross(up), new Vec3(0.0D, 0.0D, -1.0D));
    }

    public record Snapshot(
        @Nullable UUID rootSubLevelId,
        boolean available,
        double mass,
        Vec3 forward,
        Vec3 up,
        Vec3 angularVelocity
    ) {
        public Snapshot {
            // Non-finite or non-positive mass becomes 0. The zero vectors that `unavailable`
            // passes in become forward -Z and up +Y below.
            mass = Double.isFinite(mass) && mass > 0.0D ? mass : 0.0D;
            forward = direction(forward, new Vec3(0.0D, 0.0D, -1.0D));
            up = SableAssemblyOrientationApi.direction(up, new Vec3(0.0D, 1.0D, 0.0D));
            // Angular velocity is only cleaned of non-finite values, never normalized, because it
            // is a mass-averaged rate.
            angularVelocity = angularVelocity == null
                || !Double.isFinite(angularVelocity.x)
                || !Double.isFinite(angularVelocity.y)
                || !Double.isFinite(angularVelocity.z)
                ? Vec3.ZERO
                : angularVelocity;
        }

        private static Snapshot unavailable(@Nullable UUID rootSubLevelId) {
            return new Snapshot(rootSubLevelId, false, 0.0D, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO);
        }
    }
}
