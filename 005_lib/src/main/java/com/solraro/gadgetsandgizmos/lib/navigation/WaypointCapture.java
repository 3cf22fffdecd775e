/*
 * Two small route helpers: one decides whether a route index is a waypoint to pass rather than the
 * end point, and one limits the destination tolerance using the capture radius.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WaypointCapture {
    private WaypointCapture() {}

    /** Whether the route point at the index is a waypoint other than the destination itself. */
    public static boolean intermediate(List<Vec3> route, int index, Vec3 destination) {
        // The last entry still counts when no destination is given or it lies more than 1e-4
        // blocks from it (squared distance 1e-8).
        return route != null && index >= 0 && index < route.size()
                && (index + 1 < route.size() || destination == null
                || route.get(index).distanceToSqr(destination) > 1.0e-8);
    }

    /** The destination tolerance, capped at half the capture radius. */
    public static double controlTolerance(double destinationTolerance, double captureRadius) {
        // Non-finite or negative inputs become 0; tolerance 3 with radius 4 gives min(3, 2) = 2.
        var destination = Double.isFinite(destinationTolerance) ? Math.max(0.0, destinationTolerance) : 0.0;
        var radius = Double.isFinite(captureRadius) ? Math.max(0.0, captureRadius) : 0.0;
        return Math.min(destination, radius * 0.5);
    }
}
