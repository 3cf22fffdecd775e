/*
 * Drags a plane handle with the camera: the grab point's offset in camera space is captured once,
 * and each update puts it back along that view direction at the current distance. Resize handles
 * recompute from the starting plane through resize, while MOVE carries the plane, turning its
 * reference pose by the camera's rotation since the reference and adding scroll roll. Changing
 * followCamera between calls rebases those references on the last result, so the plane does not
 * jump.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.view.ViewPose;

import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/** A camera-relative drag that keeps the grab point at a set distance while applying camera rotation deltas. */
public final class HologramPlaneDrag {
    private static final double MIN_DISTANCE = 0.25D;
    private static final double MAX_DISTANCE = 32.0D;

    private final HologramPlane plane;
    private final HologramPlane.Handle handle;
    private final Vec3 cameraOffset;
    private Vec3 referenceRight, referenceUp;
    private Vec3 referenceCenter;
    private Vec3 lastTarget;
    private Quaterniond referenceCamera;
    private HologramPlane carried;
    private boolean followingCamera = true;
    private double distance, roll, referenceRoll, appliedRoll;

    public HologramPlaneDrag(HologramPlane plane, HologramPlane.Handle handle, ViewPose camera) {
        this(plane, handle, camera, plane.corner(handle));
    }

    public HologramPlaneDrag(HologramPlane plane, HologramPlane.Handle handle, ViewPose camera, Vec3 grabPoint) {
        this.plane = plane; this.handle = handle;
        Quaterniond inverse = new Quaterniond(camera.orientation()).invert();
        // Resize handles always grab their own handle point; grabPoint is used only for MOVE.
        Vec3 grab = handle == HologramPlane.Handle.MOVE ? grabPoint : plane.corner(handle);
        cameraOffset = HologramPlane.rotateVector(inverse, grab.subtract(camera.position()));
        // Offset from grab point to center, rotated with the camera in update.
        referenceCenter = plane.center().subtract(grab);
        referenceRight = plane.right(); referenceUp = plane.up();
        referenceCamera = new Quaterniond(camera.orientation());
        carried = plane; lastTarget = grab;
        // The starting distance is clamped to 0.25..32 blocks.
        distance = Math.clamp(cameraOffset.length(), MIN_DISTANCE, MAX_DISTANCE);
    }

    public static ViewPose cameraInSpace(ViewPose camera, UnaryOperator<Vec3> point, UnaryOperator<Vec3> vector) {
        Quaterniondc orientation = camera.orientation();
        HologramPlane basis = new HologramPlane(Vec3.ZERO, HologramPlane.rotateVector(orientation, new Vec3(1, 0, 0)),
                HologramPlane.rotateVector(orientation, new Vec3(0, 1, 0)), 1.0D, 1.0D);
        // The unit helper plane re-orthonormalizes the mapped camera axes, so an operator that
        // scales still yields a rotation; fov is kept.
        return new ViewPose(point.apply(camera.position()), basis.transform(p -> Vec3.ZERO, vector).orientation(), camera.fov());
    }

    /** Rolls a moved plane when rotating, otherwise changes the grab distance within the drag limits. */
    public void scroll(double amount, boolean rotating) {
        if (!Double.isFinite(amount)) return;
        // One unit adds 10° of roll for MOVE, or otherwise 0.25 blocks of distance.
        if (rotating && handle == HologramPlane.Handle.MOVE) roll += amount * 10.0D;
        else distance = Math.clamp(distance + amount * 0.25D, MIN_DISTANCE, MAX_DISTANCE);
    }
    public void scrollDepth(double amount) { scroll(amount, false); }
    public Vec3 target(ViewPose camera) {
        return camera.position().add(HologramPlane.rotateVector(camera.orientation(), cameraOffset.normalize().scale(distance)));
    }

    public HologramPlane update(ViewPose camera) { return update(camera, false); }
    public HologramPlane update(ViewPose camera, boolean snap) { return update(camera, snap, true); }

    public HologramPlane update(ViewPose camera, boolean snap, boolean followCamera) {
        Vec3 raw = target(camera);
        Vec3 snapped = snap && handle != HologramPlane.Handle.MOVE ? HologramSnapGrid.snap(raw) : raw;
        // Always resizes from the starting plane, so each frame recomputes rather than
        // compounding.
        if (handle != HologramPlane.Handle.MOVE) return plane.resize(handle, snapped, snap);
        if (followingCamera != followCamera) {
            referenceRight = carried.right(); referenceUp = carried.up();
            referenceCenter = carried.center().subtract(lastTarget);
            referenceCamera = new Quaterniond(camera.orientation());
            // The rebased axes already carry the roll applied so far, so only roll added later is
            // applied.
            referenceRoll = appliedRoll;
            followingCamera = followCamera;
        }
        // The camera's rotation since the reference; identity when not following, which keeps the
        // plane's orientation.
        Quaterniond delta = followingCamera
                ? new Quaterniond(camera.orientation()).mul(new Quaterniond(referenceCamera).invert())
                : new Quaterniond();
        HologramPlane unsnapped = new HologramPlane(snapped.add(HologramPlane.rotateVector(delta, referenceCenter)),
                HologramPlane.rotateVector(delta, referenceRight), HologramPlane.rotateVector(delta, referenceUp),
                plane.width(), plane.height()).roll(roll - referenceRoll);
        // Snapping alters only the returned pose; the next update starts again from the unsnapped
        // references.
        carried = snap ? HologramSnapGrid.snapCanvas(unsnapped) : unsnapped;
        lastTarget = snapped; appliedRoll = roll; return carried;
    }
}
