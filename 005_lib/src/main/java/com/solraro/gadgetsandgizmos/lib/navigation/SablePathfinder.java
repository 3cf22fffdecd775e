package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Shared pieces of route following: how a route is travelled and how waypoints are passed. */
public final class SablePathfinder {
    private SablePathfinder() {
    }

    /** Flying routes go straight through the air; ground routes stay on the surface. */
    public enum RouteMode { AIR, GROUND }

    /** The outcome of checking one leg: clear, blocked, or not known yet (work still queued). */
    public enum TraversalResult { CLEAR, BLOCKED, PENDING }

    /** The waypoint index to head for next, and how many waypoints the step passed. */
    public record WaypointProgress(int nextWaypointIndex, int passed) {
    }

    /**
     * Moves the waypoint index past every waypoint, starting at index, that the step from previous
     * to position reached: the position lies within the radius of it, or the straight step swept
     * within the radius of it (so a fast mover cannot skip a waypoint between two ticks).
     */
    public static WaypointProgress advanceWaypointProgress(List<Vec3> waypoints, int index, Vec3 previous, Vec3 position,
            double radius) {
        int next = Math.max(0, index);
        if (waypoints == null || position == null) return new WaypointProgress(next, 0);
        double limit = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        Vec3 from = previous == null ? position : previous;
        int start = next;
        while (next < waypoints.size() && sweptDistance(from, position, waypoints.get(next)) <= limit) next++;
        return new WaypointProgress(next, next - start);
    }

    private static double sweptDistance(Vec3 from, Vec3 to, Vec3 point) {
        Vec3 step = to.subtract(from);
        double length = step.lengthSqr();
        double t = length < 1.0E-12 ? 0.0 : Math.clamp(point.subtract(from).dot(step) / length, 0.0, 1.0);
        return from.add(step.scale(t)).distanceTo(point);
    }
}
