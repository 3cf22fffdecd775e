/*
 * Builds the matrix that places source blocks into a floating hologram. target is where the
 * hologram sits, orientation and scale shape it, and origin is the source point mapped onto
 * target. alignSource, alignSourceHeading and lockWorldUp each return a new frame with only the
 * orientation changed, so they can be chained before blockTransform.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Converts a source local or world position into a floating hologram transform. */
public record HologramProjectionFrame(Vec3 target, Quaternionf orientation, Vec3 scale, Vec3 origin) {
    /**
     * Multiplies by the reference's inverse, so a source already rotated by the reference shows
     * exactly this frame's orientation.
     */
    public HologramProjectionFrame alignSource(final Quaternionfc referenceOrientation) {
        return new HologramProjectionFrame(
                this.target,
                new Quaternionf(this.orientation).mul(new Quaternionf(referenceOrientation).invert()),
                this.scale,
                this.origin
        );
    }

    public HologramProjectionFrame alignSourceHeading(final Quaternionfc referenceOrientation) {
        return this.alignSource(heading(referenceOrientation));
    }

    public HologramProjectionFrame lockWorldUp() {
        return new HologramProjectionFrame(
                this.target,
                heading(this.orientation),
                this.scale,
                this.origin
        );
    }

    /**
     * Yaw-only rotation taken from the reference's -Z forward; when forward is nearly vertical,
     * the +X axis gives the heading instead. Example: forward (0, 0, -1) gives atan2(0, 1) = 0,
     * the identity rotation.
     */
    private static Quaternionf heading(final Quaternionfc referenceOrientation) {
        final Vector3f forward = referenceOrientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        final double heading = (forward.x * forward.x + forward.z * forward.z) > 1.0E-8F
                ? Math.atan2(-forward.x, -forward.z)
                : Math.atan2(
                        -referenceOrientation.transform(new Vector3f(1.0F, 0.0F, 0.0F)).z,
                        referenceOrientation.transform(new Vector3f(1.0F, 0.0F, 0.0F)).x
                );
        return new Quaternionf().rotationY((float) heading);
    }

    /**
     * Applied to vertices right to left. It shifts the block by half a unit, applies the source's
     * own scale, rotation and position relative to origin, then the hologram's scale and
     * orientation, and finally moves to target relative to renderOrigin.
     */
    public Matrix4f blockTransform(final Vec3i renderOrigin, final SubLevelClientRenderApi.WorldFrame source) {
        return new Matrix4f()
                .translation(
                        (float) (this.target.x - renderOrigin.getX()),
                        (float) (this.target.y - renderOrigin.getY()),
                        (float) (this.target.z - renderOrigin.getZ())
                )
                .rotate(this.orientation)
                .scale((float) this.scale.x, (float) this.scale.y, (float) this.scale.z)
                .translate(
                        (float) (source.position().x - this.origin.x),
                        (float) (source.position().y - this.origin.y),
                        (float) (source.position().z - this.origin.z)
                )
                .rotate(source.orientation())
                .scale((float) source.scale().x, (float) source.scale().y, (float) source.scale().z)
                .translate(-0.5F, -0.5F, -0.5F);
    }
}
