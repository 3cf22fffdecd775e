/*
 * Steers a block-entity-hosted vehicle along the ground or over climbable surfaces, and hands
 * flying profiles to the mode that ScmControlModeRegistry resolves as "airship". A mode built with
 * a profile function acts as a template: bind applies the function to the host and returns a copy
 * with that profile fixed. The public constructor starts every mode on the GROUND profile. The
 * profile's canClimb, canFly and flying flags decide which navigation flags are reported and
 * whether navigate runs surfaceControl or delegates.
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
     * Null here marks an already bound instance, because bind passes null to the copy it creates.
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

    @Override
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String displayName() {
        return name;
    }

    @Override
    public boolean isAvailable(BlockEntity host) {
        return available.test(host);
    }

    @Override
    public ScmControlMode bind(BlockEntity host) {
        // The copy drops the function, so calling bind again on it returns the same object and its
        // profile stays fixed.
        return profiles == null ? this : new ScmPilotNavigationMode(id, name, available, null, profiles.apply(host));
    }

    @Override
    public boolean usesGroundNavigation() {
        // A climbing profile is not ground navigation but still counts as surface navigation
        // below.
        return !profile.canClimb() && !profile.canFly() && !profile.flying();
    }

    @Override
    public boolean usesSurfaceNavigation() {
        return !profile.canFly() && !profile.flying();
    }

    @Override
    public boolean avoidsWorldCollisions() {
        return false;
    }

    @Override
    public ControlOutput navigate(ControlInput input) {
        if (profile.canFly() || profile.flying()) {
            return ScmControlModeRegistry.resolve("airship").navigate(input);
        }
        return surfaceControl(input, null);
    }

    @Override
    public ControlOutput navigate(ControlInput input, Vec3 headingDirection) {
        // This test matches the flag check in the other overload, since usesSurfaceNavigation is
        // false exactly when the profile can fly or is flying.
        if (!usesSurfaceNavigation()) {
            return ScmControlModeRegistry.resolve("airship").navigate(input, headingDirection);
        }
        return surfaceControl(input, headingDirection);
    }

    private ControlOutput surfaceControl(ControlInput input, Vec3 headingDirection) {
        // Climbing profiles steer in the plane normal to the host's own up vector, while all other
        // profiles steer in the world horizontal plane.
        Vec3 up = profile.canClimb() ? input.up() : new Vec3(0, 1, 0);
        Vec3 forward = tangent(input.forward(), up);
        Vec3 path = tangent(input.pathDirection(), up);
        Vec3 error = input.target().subtract(input.position());
        // When there is no path direction but the target is still out of reach, a climber keeps
        // its current forward so it carries on moving.
        if (path.lengthSqr() < 1.0E-12 && profile.canClimb() && error.length() > input.tolerance()) {
            path = forward;
        }
        // A forward parallel to up leaves a near-zero tangent, and so does a missing path with no
        // heading override; either case returns an idle output.
        if (forward.lengthSqr() < 1.0E-12 || (headingDirection == null && path.lengthSqr() < 1.0E-12)) {
            return new ControlOutput(Vec3.ZERO, Vec3.ZERO, false, 0, 0);
        }
        // Only a climber without a heading override uses the full 3D distance. Otherwise distance
        // is measured perpendicular to up, so error (3,4,0) with up (0,1,0) gives 3.
        double distance = headingDirection == null && profile.canClimb()
                ? error.length()
                : error.subtract(up.scale(error.dot(up))).length();
        double speed = Math.min(input.targetSpeed(), input.travelSpeedLimit());
        if (!input.transitWaypoint()) {
            // Non-transit targets slow down on approach. With tolerance 0.5 and distance 1.5 the
            // cap is 2.0, and inside tolerance it is 0.
            speed = Math.min(speed, Math.max(0, distance - input.tolerance()) * 2);
        }
        double direction = input.reverseRecovery() ? -1 : 1;
        Vec3 heading = headingDirection == null ? path.scale(direction) : tangent(headingDirection, up);
        if (heading.lengthSqr() < 1.0E-12) {
            heading = forward;
        }
        // Signed yaw error between the current forward axis and the desired heading, around up.
        double angle = Math.atan2(forward.cross(heading).dot(up), Math.clamp(forward.dot(heading), -1, 1));
        double steer = ScmControlAxes.groundSteeringDemand(
                angle,
                input.angularVelocity().dot(up),
                input.steeringFeedForward());
        // The vehicle only drives within 12 degrees of heading and at a yaw rate of 0.25 or less,
        // so it turns in place first.
        boolean aligned = Math.abs(angle) <= Math.toRadians(12)
                && Math.abs(input.angularVelocity().dot(up)) <= 0.25;
        if (!aligned) {
            speed = 0;
        }
        Vec3 movement = headingDirection == null ? forward.scale(direction) : path;
        if (speed <= 1.0E-5) {
            movement = Vec3.ZERO;
        }
        // Steering is zeroed inside tolerance so the vehicle does not keep rotating over the
        // target.
        if (headingDirection == null && distance <= input.tolerance()) {
            steer = 0;
        }
        // The last two arguments are the drive sign, which is 0 when there is no movement, and
        // speed as a fraction of targetSpeed.
        return new ControlOutput(movement, up.scale(steer), false, 0,
                movement.lengthSqr() > 0 ? direction : 0,
                input.targetSpeed() > 0 ? speed / input.targetSpeed() : 0);
    }

    private static Vec3 tangent(Vec3 dir, Vec3 up) {
        // The component along up is removed before normalizing.
        return dir.subtract(up.scale(dir.dot(up))).normalize();
    }
}
