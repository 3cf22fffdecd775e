package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A way of driving a craft toward a navigation target (airship, car, walker...), registered in
 * ScmControlModeRegistry and selected per controller.
 */
public interface ScmControlMode {
    ResourceLocation id();

    String displayName();

    /** Whether the mode can drive the craft this host belongs to. */
    boolean isAvailable(BlockEntity host);

    /** A copy fitted to the host (the same instance when nothing depends on it). */
    ScmControlMode bind(BlockEntity host);

    boolean usesGroundNavigation();

    boolean usesSurfaceNavigation();

    boolean avoidsWorldCollisions();

    /** Drives toward the target along the path direction. */
    ControlOutput navigate(ControlInput input);

    /** Drives along the path while turning to face the heading direction. */
    ControlOutput navigate(ControlInput input, Vec3 headingDirection);

    /** The craft's state and the navigation request, all in world space. */
    record ControlInput(Vec3 position, Vec3 velocity, Vec3 angularVelocity, Vec3 forward, Vec3 up, Vec3 target,
            Vec3 pathDirection, double targetSpeed, double travelSpeedLimit, double tolerance, boolean transitWaypoint,
            boolean reverseRecovery, double steeringFeedForward) {
    }

    /**
     * What the mode asks for: a movement direction (scaled by the speed fraction), a turn about an
     * axis, whether to brake, a vertical demand, the drive direction (1 forward, -1 reverse, 0
     * none) and the fraction of the target speed granted.
     */
    record ControlOutput(Vec3 movement, Vec3 rotation, boolean brake, double vertical, double direction,
            double throttle) {
        /** Without a throttle, a movement means full throttle and none means zero. */
        public ControlOutput(Vec3 movement, Vec3 rotation, boolean brake, double vertical, double direction) {
            this(movement, rotation, brake, vertical, direction, movement.lengthSqr() > 0 ? 1.0 : 0.0);
        }
    }
}
