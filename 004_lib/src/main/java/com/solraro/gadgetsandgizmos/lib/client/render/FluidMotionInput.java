/*
 * Immutable sample of a position, unit up direction, unit rotation and time, which the fluid
 * simulation consumes one step at a time. The constructor rejects non-finite or zero-length values
 * and normalizes up and rotation before storing them, so consumers can rely on unit length.
 * capture builds a sample from the render model-view matrix and the camera.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Normalized position, up direction and rotation sampled for fluid motion. */
public record FluidMotionInput(double x, double y, double z, float upX, float upY, float upZ, float rotationX, float rotationY, float rotationZ, float rotationW, double time) {
    public FluidMotionInput(double x, double y, double z, float upX, float upY, float upZ, float rotationX, float rotationY, float rotationZ, float rotationW, double time) {
        // Throws IllegalArgumentException instead of storing NaN or infinity, which would
        // otherwise spread through every later step.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(time) || !Float.isFinite(upX) || !Float.isFinite(upY) || !Float.isFinite(upZ)
                || !Float.isFinite(rotationX) || !Float.isFinite(rotationY) || !Float.isFinite(rotationZ) || !Float.isFinite(rotationW)) throw new IllegalArgumentException("Fluid motion input must be finite");
        Vector3f normalizedUp = new Vector3f(upX, upY, upZ); Quaternionf normalizedRot = new Quaternionf(rotationX, rotationY, rotationZ, rotationW);
        // Checked before normalizing, since a zero vector or quaternion has no direction.
        if (normalizedUp.lengthSquared() < 1.0E-8F || normalizedRot.lengthSquared() < 1.0E-8F) throw new IllegalArgumentException("Fluid directions must be non-zero");
        normalizedUp.normalize(); normalizedRot.normalize(); upX = normalizedUp.x; upY = normalizedUp.y; upZ = normalizedUp.z;
        rotationX = normalizedRot.x; rotationY = normalizedRot.y; rotationZ = normalizedRot.z; rotationW = normalizedRot.w;
        this.x = x; this.y = y; this.z = z; this.upX = upX; this.upY = upY; this.upZ = upZ;
        this.rotationX = rotationX; this.rotationY = rotationY; this.rotationZ = rotationZ; this.rotationW = rotationW; this.time = time;
    }
    /**
     * Both accessors return new objects, so callers may change them without affecting the record.
     */
    public Vector3f up() { return new Vector3f(upX, upY, upZ); }
    public Quaternionf rotation() { return new Quaternionf(rotationX, rotationY, rotationZ, rotationW); }

    /** Extracts render-time fluid inputs from the active model-view stack. */
    public static FluidMotionInput capture(Matrix4fc modelView, Quaternionfc cameraRotation, Vec3 cameraPosition, boolean gui, double time) {
        // Up in view space: world +Y rotated by the inverse camera rotation, or a fixed (0, -1, 0)
        // when rendering in a GUI.
        Quaternionf camera = new Quaternionf(cameraRotation).normalize(); Vector3f viewUp = gui ? new Vector3f(0F, -1F, 0F) : camera.transformInverse(new Vector3f(0F, 1F, 0F));
        Vector3f up = FluidSurfaceMotion.localUp(modelView, viewUp); Matrix4f m = new Matrix4f(modelView);
        // A negative determinant means the matrix mirrors space; flipping X turns it back into a
        // proper rotation before a quaternion is read from it.
        if (new Matrix3f(m).determinant() < 0F) m.scale(-1F, 1F, 1F); Quaternionf rotation = m.getUnnormalizedRotation(new Quaternionf()).normalize(); Vector3f local = modelView.getTranslation(new Vector3f());
        // GUI samples keep only the rotation and sit at the origin; otherwise the camera rotation
        // carries the view-space rotation and translation into world space.
        if (gui) local.zero(); else { rotation.premul(camera); camera.transform(local); }
        // World position is the camera position plus the rotated view translation.
        return new FluidMotionInput(gui ? 0D : cameraPosition.x + local.x, gui ? 0D : cameraPosition.y + local.y, gui ? 0D : cameraPosition.z + local.z, up.x, up.y, up.z, rotation.x, rotation.y, rotation.z, rotation.w, time);
    }
}
