package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/// Projects a particle trail's world-space width through the active client
/// camera. The returned ratio represents the width at the trail's nearest point
/// to the viewer.
public final class ClientParticleScreenCoverage {

    private ClientParticleScreenCoverage() {
    }

    /// Returns the angle subtended by the trail radius relative to half the
    /// field of view, or zero when the trail is invalid, the viewed level is not
    /// the given one, or there is no player.
    public static double projectedWidth(
            final ClientLevel level,
            final Vec3 start,
            final Vec3 end,
            final double radius) {

        if (level == null || start == null || end == null || radius <= 0.0) {
            return 0.0;
        }

        final var minecraft = Minecraft.getInstance();
        if (minecraft.level != level || minecraft.player == null) {
            return 0.0;
        }

        final var camera = minecraft.gameRenderer.getMainCamera().getPosition();
        final var trail = end.subtract(start);
        final var lengthSquared = trail.lengthSqr();
        // Projects the camera onto the segment and clamps the result to [0, 1]. A near-zero-length
        // trail uses its start point.
        final var alongFraction = lengthSquared < 1.0e-8
                ? 0.0
                : Math.max(0.0, Math.min(1.0,
                        camera.subtract(start).dot(trail) / lengthSquared));
        final var nearest = start.add(trail.scale(alongFraction));
        // The 0.1 floor keeps the ratio bounded when the camera sits on the trail.
        final var distance = Math.max(0.1, camera.distanceTo(nearest));
        // The FOV option is clamped to 30–110 degrees before use.
        final var verticalFov = Math.max(30.0, Math.min(110.0,
                minecraft.options.fov().get().doubleValue()));
        // Example: radius 1, distance 10, FOV 70 gives atan2(1, 10) = 0.0997 rad divided by 0.611
        // rad, which is about 0.163.
        return Math.atan2(radius, distance) / Math.toRadians(verticalFov * 0.5);
    }
}
