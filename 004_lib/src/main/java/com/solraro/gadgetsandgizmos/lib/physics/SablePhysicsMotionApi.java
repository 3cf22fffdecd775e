/*
 * Turns a loaded sub-level's rigid-body state into a MovingReferenceFrame anchored at the plot's
 * center block: world position, orientation, the velocity of that anchor point, and angular
 * velocity. A missing handle, a missing mass tracker or any failure from the physics library
 * yields an empty Optional instead of an exception.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SablePhysicsMotionApi {

    private SablePhysicsMotionApi() {}

    
    public static Optional<MovingReferenceFrame> sample(@Nullable final ServerSubLevel subLevel) {
        // Running the full loaded check first means the handle and mass tracker are only read from
        // a body that is still registered.
        if (!SablePhysicsBodyApi.isLoaded(subLevel))
            return Optional.empty();

        try {
            final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
            if (handle == null || !handle.isValid())
                return Optional.empty();

            final MassData mass = subLevel.getMassTracker();
            if (mass == null)
                return Optional.empty();

            final Pose3d pose = subLevel.logicalPose();
            // The mass tracker's center of mass is in plot space, so the pose maps it into world
            // space before the lever arm is formed.
            final Vector3d worldCenterOfMass = pose.transformPosition(mass.getCenterOfMass(), new Vector3d());
            final BlockPos center = subLevel.getPlot().getCenterBlock();
            // The plot's center block, passed through the logical pose, becomes the world-space
            // origin of the frame.
            final Vector3d plotOrigin = pose.transformPosition(
                    new Vector3d(center.getX(), center.getY(), center.getZ()),
                    new Vector3d()
            );
            // For example, angular velocity (0,1,0) with the origin 2 blocks along +x from the
            // center of mass gives (0,1,0)×(2,0,0) = (0,0,-2), which is added to the linear
            // velocity.
            final Vec3 angularVelocity = vector(handle.getAngularVelocity(new Vector3d()));
            // Velocity of the plot origin: linear velocity plus the rotational part around the center of mass.
            final Vec3 originVelocity = vector(handle.getLinearVelocity(new Vector3d()))
                    .add(angularVelocity.cross(vector(plotOrigin).subtract(vector(worldCenterOfMass))));
            return Optional.of(new MovingReferenceFrame(
                    vector(plotOrigin),
                    new Quaterniond(pose.orientation()),
                    originVelocity,
                    angularVelocity
            ));
        } catch (final RuntimeException | LinkageError ignored) {
            // LinkageError is caught as well, so a missing or mismatched physics library also
            // yields an empty Optional.
            return Optional.empty();
        }
    }

    private static Vec3 vector(final Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }
}
