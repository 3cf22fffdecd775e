/*
 * Rounds positions to quarter blocks, angles to 15° steps and sizes to quarter blocks within
 * 0.25..64. snapCanvas chains pose, size and a top-left grid shift, and snapHandle then moves a
 * chosen handle onto the snapped target. constrain keeps a plane's center inside a sphere and,
 * when snapping, picks the closest grid-aligned position still inside.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Snapping of hologram planes to a quarter-block grid and fixed angle steps. */
public final class HologramSnapGrid {
    public static final double STEP = .25D;
    public static final double ANGLE_STEP = Math.PI / 12.0D;
    private HologramSnapGrid() {}
    /**
     * Rounds to the nearest quarter, halves upward: 0.3 gives 0.25, 0.375 gives 0.5.
     */
    public static double coordinate(double value) { return Math.round(value / STEP) * STEP; }
    public static Vec3 snap(Vec3 vec) { return new Vec3(coordinate(vec.x), coordinate(vec.y), coordinate(vec.z)); }
    public static double snapAngle(double radians) { return Math.round(radians / ANGLE_STEP) * ANGLE_STEP; }
    /**
     * Sizes never fall below one step, above MIN_SIZE: a width of 0.1 snaps to 0.25.
     */
    public static double snapSize(double size) { return Math.clamp(coordinate(size), STEP, 64.0D); }
    public static Quaterniond snapRotation(Quaterniondc rotation) {
        // Reads the angle from w and the axis from x, y, z; a near-zero axis means no rotation and
        // returns identity.
        double angle = 2.0D * Math.acos(Math.clamp(rotation.w(), -1.0D, 1.0D));
        Vector3d axis = new Vector3d(rotation.x(), rotation.y(), rotation.z());
        if (axis.lengthSquared() < 1.0e-12D) return new Quaterniond();
        axis.normalize(); return new Quaterniond().rotationAxis(snapAngle(angle), axis.x, axis.y, axis.z);
    }
    public static HologramPlane snapPose(HologramPlane plane) {
        Vector3d e = plane.orientation().getEulerAnglesYXZ(new Vector3d());
        // Snaps each YXZ Euler angle separately, e.g. 20° becomes 15°.
        Quaterniond r = new Quaterniond().rotationYXZ(snapAngle(e.y), snapAngle(e.x), snapAngle(e.z));
        return new HologramPlane(snap(plane.center()), HologramPlane.rotateVector(r, new Vec3(1, 0, 0)), HologramPlane.rotateVector(r, new Vec3(0, 1, 0)), plane.width(), plane.height());
    }
    /** Decomposes snapping into pose, canvas size and the top-left anchor. */
    public static HologramPlane snapCanvas(HologramPlane plane) {
        HologramPlane pose = snapPose(plane);
        // Keeps the unsnapped center but takes the snapped axes; alignHandle then moves the
        // top-left corner onto the grid.
        HologramPlane sized = new HologramPlane(plane.center(), pose.right(), pose.up(), snapSize(plane.width()), snapSize(plane.height()));
        return alignHandle(sized, HologramPlane.Handle.TOP_LEFT, sized.corner(HologramPlane.Handle.TOP_LEFT));
    }
    public static HologramPlane snapHandle(HologramPlane plane, HologramPlane.Handle handle, Vec3 target) {
        return alignHandle(snapCanvas(plane), handle, target);
    }
    private static HologramPlane alignHandle(HologramPlane plane, HologramPlane.Handle handle, Vec3 target) {
        // Translates the whole plane by the gap between the handle and the snapped target.
        return plane.at(plane.center().add(snap(target).subtract(plane.corner(handle))));
    }
    public static HologramPlane constrain(HologramPlane plane, Vec3 source, double radius, boolean snapping) {
        return constrain(plane, source, radius, snapping, HologramPlane.Handle.MOVE);
    }
    public static HologramPlane constrain(HologramPlane plane, Vec3 source, double radius, boolean snapping,
            HologramPlane.Handle drivenHandle) {
        HologramPlane clamped = plane.clampCenter(source, radius);
        if (!snapping) return clamped;
        // With MOVE, corner returns the center, so toHandle is zero and the center itself is
        // snapped.
        Vec3 toHandle = clamped.corner(drivenHandle).subtract(clamped.center());
        Vec3 base = snap(clamped.corner(drivenHandle));
        Vec3 best = source; double score = Double.POSITIVE_INFINITY;
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            Vec3 candidate = base.add(x * STEP, y * STEP, z * STEP).subtract(toHandle);
            // Tries the snapped handle position and its 26 neighbours one step away, keeping those
            // whose center is within radius plus a small tolerance.
            if (candidate.distanceToSqr(source) > radius * radius + 1.0e-8D) continue;
            double next = candidate.distanceToSqr(plane.center());
            if (next < score) { best = candidate; score = next; }
        }
        // If no candidate fits, best stays at source and the plane is centered on it.
        return clamped.at(best);
    }
}
