package com.solraro.gadgetsandgizmos.lib.navigation;

import net.minecraft.world.phys.Vec3;

/** Pieces of planned ground paths. */
public final class GroundPathPlanner {
    private GroundPathPlanner() {
    }

    /** One planned ground curve: a Hermite curve from start to end with the given end tangents. */
    public record Curve(Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent) {
        private WaypointSpline.Segment segment() {
            return WaypointSpline.hermiteSegment(start, end, startTangent, endTangent);
        }

        public double length() { return segment().length(); }

        public Vec3 pointAtFraction(double fraction) { return segment().pointAtFraction(fraction); }

        /** The fraction (0..1) of the curve point nearest the position. */
        public double nearestFraction(Vec3 position) { return segment().nearestFraction(position, 0.0); }
    }
}
