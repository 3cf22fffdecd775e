/*
 * Keeps at most one altitude request per walker block entity and turns it into a vertical speed
 * written to the walker's "heightError" value. A pilot calls request each tick to refresh its
 * target, and that call also applies it at once. apply drops any request older than 10 ticks or
 * whose walker can no longer fly. Each request carries an owner object, so release clears only
 * that owner's request.
 */
package com.solraro.gadgetsandgizmos.lib.compat.letitwalk;

import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsBodyApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotHeightControl;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/** Holds short-lived altitude requests per walker and feeds them into Let It Walk's height error. */
public final class LetItWalkFlightControl {
    private static final Map<BlockEntity, Request> REQUESTS = new WeakHashMap<>();

    private LetItWalkFlightControl() { }

    /** Registers or refreshes a pilot's altitude request and applies it immediately. */
    public static void request(Object owner, LetItWalkApi.Walker walker, ServerSubLevel sub,
                               ScmPilotControl.Navigation navigation, double liftInput, double maxSpeed) {
        long gameTime = walker.host().getLevel().getGameTime();
        double current =
                sub.logicalPose().transformPosition(walker.host().getBlockPos().getCenter()).y;
        Request prior = REQUESTS.get(walker.host());
        // The old target is kept only if the same owner refreshed it within 10 ticks. Otherwise
        // climbing starts from the current world altitude of the host block's centre.
        double target =
                prior != null && prior.owner() == owner && gameTime - prior.tick() <= 10L
                        ? prior.altitude()
                        : current;
        if (navigation != null) {
            // Navigation replaces any held target with the current altitude plus the offset's
            // world-space height.
            target = current
                    + SableTransformApi.toWorldVector(sub, navigation.offset())
                            .y;
        } else if (prior == null || prior.tick() != gameTime) {
            // Lift moves the target once per tick, by up to 0.2 blocks: lift 0.5 gives 0.5 × 4 ×
            // 0.05 = 0.1. A second call in the same tick adds nothing.
            target += Math.clamp(liftInput, -1d, 1d) * 4d * 0.05d;
        }
        double tolerance = navigation == null ? 0.05d : Math.min(0.1d, navigation.tolerance());
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        // Only while docking, the walker's world vertical velocity minus the navigation's world
        // vertical velocity becomes the reference velocity that apply builds on.
        double drift =
                navigation == null || !navigation.docking() || !handle.isValid()
                        ? 0d
                        : handle.getLinearVelocity(new Vector3d()).y
                                - SableTransformApi.toWorldVector(sub, navigation.velocity())
                                        .y;
        // A negative value means no total-speed cap, and horizontal navigation also caps it at the
        // navigation speed. Only altitude-only navigation sets the vertical cap below.
        double absoluteSpeed =
                maxSpeed > 0d
                        ? navigation == null || navigation.altitudeOnly()
                                ? maxSpeed
                                : Math.min(maxSpeed, navigation.speed())
                        : -1d;
        double vertical = navigation == null || !navigation.altitudeOnly() ? -1d : navigation.speed();
        REQUESTS.put(walker.host(), new Request(owner, gameTime, target, tolerance, drift, absoluteSpeed, vertical));
        apply(walker, sub);
    }

    public static void apply(BlockEntity host, ServerSubLevel sub) {
        LetItWalkApi.Walker walker = LetItWalkApi.from(host);
        if (walker != null) {
            apply(walker, sub);
        }
    }

    public static void apply(LetItWalkApi.Walker walker, ServerSubLevel sub) {
        Request request = REQUESTS.get(walker.host());
        if (request == null || walker.host().getLevel() == null) {
            return;
        }
        // An age outside 0..10 ticks, including game time that went backwards, or a walker that
        // cannot hold flight discards the request. An invalid body handle only skips this tick.
        long age = walker.host().getLevel().getGameTime() - request.tick();
        if (age < 0L
                || age > 10L
                || !walker.flying()
                || walker.flag("jetsStopping")
                || walker.parked()
                || !walker.powered()
                || !SablePhysicsBodyApi.isLoaded(sub)) {
            REQUESTS.remove(walker.host());
            return;
        }
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (!handle.isValid()) {
            return;
        }
        double current =
                sub.logicalPose().transformPosition(walker.host().getBlockPos().getCenter()).y;
        double velocity = handle.getLinearVelocity(new Vector3d()).y;
        // The height controller works on the error and on velocity relative to the reference, then
        // the reference is added back. The result stays between 6 down and 4 up.
        double desired =
                Math.clamp(
                        request.referenceVelocity()
                                + ScmPilotHeightControl.velocity(
                                        request.altitude() - current,
                                        velocity - request.referenceVelocity(),
                                        request.tolerance(),
                                        4d,
                                        6d),
                        -6d,
                        4d);
        if (request.maximumSpeed() >= 0d) {
            Vector3d currentSpeed = handle.getLinearVelocity(new Vector3d());
            // This is the vertical room left under the total cap: a cap of 5 with horizontal speed
            // (3, 0) gives sqrt(25 − 9) = 4, and it is 0 once horizontal speed alone reaches the
            // cap.
            double horizontalLimit =
                    Math.sqrt(
                            Math.max(
                                    0d,
                                    request.maximumSpeed() * request.maximumSpeed()
                                            - currentSpeed.x * currentSpeed.x
                                            - currentSpeed.z * currentSpeed.z));
            desired = Math.clamp(desired, -horizontalLimit, horizontalLimit);
        }
        if (request.verticalSpeed() >= 0d) {
            desired = Math.clamp(desired, -request.verticalSpeed(), request.verticalSpeed());
        }
        // Jet power in [0, 1] scales the speed through a smoothstep, so 0.5 stays 0.5 and 0.25
        // becomes 0.15625.
        double thruster = Math.clamp(walker.number("jetPower", 0d), 0d, 1d);
        desired *= thruster * thruster * (3d - 2d * thruster);
        double refreshScale = walker.frameScale();
        Vector3d normal = (Vector3d) walker.value("terrainNormal");
        Vector3d target = (Vector3d) walker.value("targetVelocity");
        if (normal == null || target == null) {
            return;
        }
        // This is the vertical velocity that keeps the target velocity in the terrain plane.
        // Normal y is floored at 0.3 to bound the division.
        double verticalComponent =
                -(normal.x * target.x + normal.z * target.z) / Math.max(0.3d, normal.y);
        double floorGuard = Math.min(verticalComponent, walker.number("groundFallRate", 0d));
        // Desired speed is divided by the frame scale, reduced by the lower of the terrain rate
        // and groundFallRate, then quartered: desired 2, scale 1 and guard 0 give 0.5.
        walker.set("heightError", (desired / refreshScale - floorGuard) / 4d);
    }

    public static void release(Object owner, LetItWalkApi.Walker walker) {
        Request request = REQUESTS.get(walker.host());
        if (request != null && request.owner() == owner) {
            REQUESTS.remove(walker.host());
        }
    }

    /**
     * A negative maximumSpeed or verticalSpeed turns that cap off, and tick is the game time of
     * the last refresh.
     */
    private record Request(Object owner, long tick, double altitude, double tolerance, double referenceVelocity,
                           double maximumSpeed, double verticalSpeed) { }
}
