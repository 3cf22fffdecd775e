package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Clipping of line segments to boxes. */
public final class RayBounds {
    private RayBounds() {
    }

    /** The part of a segment inside a box. */
    public record Segment(Vec3 from, Vec3 to) {
    }

    /**
     * The part of the segment from..to that lies inside the box (faces included), or null when
     * the segment misses it. A segment starting inside keeps its start, one ending inside its end.
     */
    public static @Nullable Segment clip(AABB box, Vec3 from, Vec3 to) {
        if (box == null || from == null || to == null) return null;
        double[] start = {from.x, from.y, from.z}, delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0.0, leave = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double a = (min[axis] - start[axis]) / delta[axis], b = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            if (enter > leave) return null;
        }
        return new Segment(enter <= 0.0 ? from : from.lerp(to, enter), leave >= 1.0 ? to : from.lerp(to, leave));
    }
}
