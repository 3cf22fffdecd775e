/*
 * A control mode that steers a vehicle toward a path or heading along a surface and drives only
 * once aligned. When the profile can fly or is flying, it defers to the "airship" mode from
 * ScmControlModeRegistry. bind applies the profile function to a host and returns a host-specific
 * copy with a fixed profile. Unbound instances use GROUND. The ground, surface and collision flags
 * all derive from that profile.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ScmPilotNavigationMode implements ScmControlMode {
    private final ResourceLocation id;
    private final String name;
    private final Predicate<BlockEntity> available;
    /**
     * Non-null only on unbound instances; bound copies carry null, so calling bind on them returns
     * the same instance.
     */
    private final Function<BlockEntity, ScmPilotControl.Profile> profiles;
    private final ScmPilotControl.Profile profile;

    public ScmPilotNavigationMode(ResourceLocation id, String name, Predicate<BlockEntity> available,
            Function<BlockEntity, ScmPilotControl.Profile> profiles) {
        this(id, name, available, profiles, ScmPilotControl.Profile.GROUND);
    }

    private ScmPilotNavigationMode(ResourceLocation id, String name, Predicate<BlockEntity> available,
            Function<BlockEntity, ScmPilotControl.Profile> profiles, ScmPilotControl.Profile profile) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.available = Objects.requireNonNull(available);
        this.profiles = profiles;
        this.profile = Objects.requireNonNull(profile);
    }

    @Override public ResourceLocation id() { return id; }
    @Override public String displayName() { return name; }
    @Override public boolean isAvailable(BlockEntity host) { return available.test(host); }
    @Override public ScmControlMode bind(BlockEntity host) {
        return profiles == null ? this
                : new ScmPilotNavigationMode(id, name, available, null, profiles.apply(host));
    }

    @Override
    public boolean usesGroundNavigation() {
        // Climbing profiles are excluded here but still count as surface navigation.
        return !profile.canClimb() && !profile.canFly() && !profile.flying();
    }

    @Override
    public boolean usesSurfaceNavigation() { return !profile.canFly() && !profile.flying(); }

    @Override
    public boolean avoidsWorldCollisions() { return profile.canFly() || profile.flying(); }

    @Override
    public ControlOutput navigate(ControlInput input) {
        if (profile.canFly() || profile.flying()) return ScmControlModeRegistry.resolve("airship").navigate(input);
        return surfaceControl(input, null);
    }

    @Override
    public ControlOutput navigate(ControlInput input, Vec3 headingDirection) {
        if (!usesSurfaceNavigation()) return ScmControlModeRegistry.resolve("airship").navigate(input, headingDirection);
        return surfaceControl(input, headingDirection);
    }

    private ControlOutput surfaceControl(ControlInput input, Vec3 headingDirection) {
        // Climbers steer in the plane of the host's up, so walls act as ground, while other
        // profiles use world up.
        Vec3 up = profile.canClimb() ? input.up() : new Vec3(0, 1, 0);
        Vec3 forward = tangent(input.forward(), up);
        Vec3 path = tangent(input.pathDirection(), up);
        Vec3 error = input.target().subtract(input.position());
        // A climber with no path that is still outside tolerance keeps going straight ahead.
        if (path.lengthSqr() < 1.0E-12 && profile.canClimb() && error.length() > input.tolerance()) path = forward;
        // With no usable forward, or no path when no heading is given, the output has no movement
        // and no steering.
        if (forward.lengthSqr() < 1.0E-12 || (headingDirection == null && path.lengthSqr() < 1.0E-12)) {
            return new ControlOutput(Vec3.ZERO, Vec3.ZERO, false, 0, 0);
        }
        // Climbers following a path measure full 3D distance, and every other case measures only
        // the part perpendicular to up.
        double distance = headingDirection == null && profile.canClimb()
                ? error.length() : error.subtract(up.scale(error.dot(up))).length();
        double speed = Math.min(input.targetSpeed(), input.travelSpeedLimit());
        // Near the target, speed is capped at twice the distance beyond tolerance. For example, a
        // distance of 3 with tolerance 1 caps speed at 4. Transit waypoints skip this ramp.
        if (!input.transitWaypoint()) speed = Math.min(speed, Math.max(0, distance - input.tolerance()) * 2);
        // Reverse recovery flips both the path heading and the movement direction.
        double direction = input.reverseRecovery() ? -1 : 1;
        Vec3 heading = headingDirection == null ? path.scale(direction) : tangent(headingDirection, up);
        if (heading.lengthSqr() < 1.0E-12) heading = forward;
        // Signed angle from forward to heading about up, positive when heading lies
        // counter-clockwise.
        double angle = Math.atan2(forward.cross(heading).dot(up), Math.clamp(forward.dot(heading), -1, 1));
        double steer = ScmControlAxes.groundSteeringDemand(angle, input.angularVelocity().dot(up), input.steeringFeedForward());
        // Drive only once the heading is within 12 degrees and the yaw rate has settled.
        boolean aligned = Math.abs(angle) <= Math.toRadians(12) && Math.abs(input.angularVelocity().dot(up)) <= .25;
        if (!aligned) speed = 0;
        // With an explicit heading, movement follows the path while steering follows the heading.
        // Otherwise the vehicle moves along its own forward.
        Vec3 movement = headingDirection == null ? forward.scale(direction) : path;
        if (speed <= 1.0E-5) movement = Vec3.ZERO;
        // Inside tolerance in path mode, steering stops so the vehicle does not turn in place at
        // the target.
        if (headingDirection == null && distance <= input.tolerance()) steer = 0;
        // The final value is the fraction of target speed granted, for example 2 of 4 gives 0.5.
        // The direction is reported only while moving.
        return new ControlOutput(movement, up.scale(steer), false, 0,
                movement.lengthSqr() > 0 ? direction : 0,
                input.targetSpeed() > 0 ? speed / input.targetSpeed() : 0);
    }

    private static Vec3 tangent(Vec3 dir, Vec3 up) {
        return dir.subtract(up.scale(dir.dot(up))).normalize();
    }

}
