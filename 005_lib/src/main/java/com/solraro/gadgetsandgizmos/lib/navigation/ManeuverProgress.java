/*
 * Keeps the tick at which the remaining path length last dropped by a real amount, so callers can
 * tell when movement has stalled.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Tracks retained progress along a committed waypoint path. */
public record ManeuverProgress(long tick, double remaining) {
    /**
     * Adds the straight segments from position through each point in order; an empty list gives 0.
     */
    public static double remaining(Vec3 position, List<Vec3> points) {
        double distance = 0.0;
        Vec3 previous = position;
        for (Vec3 point : points) {
            distance += previous.distanceTo(point);
            previous = point;
        }
        return distance;
    }

    public ManeuverProgress advance(long tick, double remaining) {
        // Returns a new record only if remaining has dropped by more than 0.25 or the tick has
        // gone backwards.
        return tick >= this.tick && !(remaining < this.remaining - 0.25) ? this : new ManeuverProgress(tick, remaining);
    }

    public boolean stalled(long tick, long patience) {
        // A tick earlier than the recorded one also counts as stalled.
        return tick < this.tick || tick - this.tick > patience;
    }
}
