/*
 * Reads a server sub-level's mass and velocities into an immutable Snapshot. The level-and-id
 * overload looks the body up in the level's container and hands it to the direct overload. Every
 * failure path returns an unavailable snapshot that still carries the id: a null argument, a
 * missing, removed or non-server body, or a runtime or linkage error.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.UUID;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Reads a server sub-level's mass and linear and angular velocity, never throwing. */
public final class SableSubLevelTelemetryApi {
    private SableSubLevelTelemetryApi() {
    }

    /**
     * The sub-level's mass (available when positive and finite) and its world-frame linear and
     * angular velocity (zero when the rigid body is not valid).
     */
    public record Snapshot(@Nullable UUID subLevelId, boolean available, boolean massAvailable, double mass,
            Vec3 linearVelocity, Vec3 angularVelocity) {
        /**
         * All flags are false, the mass is 0 and both velocities are zero, but the given id, null
         * included, is kept.
         */
        public static Snapshot unavailable(@Nullable UUID subLevelId) {
            return new Snapshot(subLevelId, false, false, 0.0D, Vec3.ZERO, Vec3.ZERO);
        }
    }

    public static Snapshot sample(@Nullable ServerLevel level, @Nullable UUID subLevelId) {
        if (level == null || subLevelId == null) return Snapshot.unavailable(subLevelId);
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            // A null lookup result fails the instanceof test, so an unknown id takes this branch
            // too.
            if (container == null || !(container.getSubLevel(subLevelId) instanceof ServerSubLevel subLevel))
                return Snapshot.unavailable(subLevelId);
            return sample(subLevel);
        } catch (RuntimeException | LinkageError err) {
            return Snapshot.unavailable(subLevelId);
        }
    }

    public static Snapshot sample(@Nullable ServerSubLevel subLevel) {
        // The id is read before the removed check, so a removed body's snapshot still names it.
        UUID subLevelId = subLevel == null ? null : subLevel.getUniqueId();
        if (subLevel == null || subLevel.isRemoved()) return Snapshot.unavailable(subLevelId);
        try {
            MassTracker tracker = subLevel.getMassTracker();
            double mass = tracker == null ? 0.0D : tracker.getMass();
            // A missing tracker (mass 0) or a NaN or infinite mass gives massAvailable false and a
            // stored mass of 0.
            boolean massAvailable = Double.isFinite(mass) && mass > 0.0D;
            Vec3 linear = Vec3.ZERO, angular = Vec3.ZERO;
            RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
            // With an invalid handle the snapshot stays available with zero velocities, while the
            // mass may still be reported.
            if (handle != null && handle.isValid()) {
                linear = finite(handle.getLinearVelocity(new Vector3d()));
                angular = finite(handle.getAngularVelocity(new Vector3d()));
            }
            return new Snapshot(subLevelId, true, massAvailable, massAvailable ? mass : 0.0D, linear, angular);
        } catch (RuntimeException | LinkageError err) {
            return Snapshot.unavailable(subLevelId);
        }
    }

    /**
     * One bad component discards the whole vector: (1, NaN, 2) becomes zero, not (1, 0, 2).
     */
    private static Vec3 finite(Vector3d value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z)
                ? new Vec3(value.x, value.y, value.z) : Vec3.ZERO;
    }
}
