/*
 * Emits one planar rectangle as two quads, so it shows from either side. The front quad goes in a,
 * b, c, d order and the back quad in d, c, b, a order with the opposite normal. The face normal is
 * computed once from the untransformed corners. Both normals and all four corners then go through
 * the pose before any vertex is written, using a per-thread scratch vector for each result. Light
 * runs along the card: corners a and b take lightFrom, and c and d take lightTo.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Small helper for effects that must draw explicit double-sided quads. */
public final class TexturedQuadWriter {
    /**
     * Each thread gets its own vector, so render threads never share transform results. Each
     * result is copied into locals at once because the next transform overwrites it.
     */
    private static final ThreadLocal<Vector3f> SCRATCH = ThreadLocal.withInitial(Vector3f::new);

    private TexturedQuadWriter() {
    }

    /**
     * Draws one card as a front quad plus a reversed back quad.
     *
     * <p>The submitted geometry itself contains both surface orientations, so the result does not
     * depend on the current render type's culling state or the camera's position relative to the
     * card. Vertex order is a, b, c, d for the supplied planar rectangle.</p>
     */
    public static void drawDoubleSided(PoseStack.Pose pose, VertexConsumer consumer,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float minU, float maxU, float minV, float maxV, int lightFrom, int lightTo, int overlay) {
        double abX = b.x - a.x;
        double abY = b.y - a.y;
        double abZ = b.z - a.z;
        double adX = d.x - a.x;
        double adY = d.y - a.y;
        double adZ = d.z - a.z;
        // The cross product of edge a→b with edge a→d gives the front normal. For example,
        // a=(0,0,0), b=(1,0,0) and d=(0,1,0) give (0,0,1).
        double nx = abY * adZ - abZ * adY;
        double ny = abZ * adX - abX * adZ;
        double nz = abX * adY - abY * adX;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear or coincident corners give a near-zero cross product. The normal then falls
        // back to straight up instead of being divided by a near-zero length.
        if (length < 0.0001) {
            nx = 0.0;
            ny = 1.0;
            nz = 0.0;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }

        Vector3f scratch = SCRATCH.get();
        pose.transformNormal((float) nx, (float) ny, (float) nz, scratch);
        float frontNx = scratch.x, frontNy = scratch.y, frontNz = scratch.z;
        // The back normal is the front normal negated before the pose transform, so both faces go
        // through the same matrix.
        pose.transformNormal((float) -nx, (float) -ny, (float) -nz, scratch);
        float backNx = scratch.x, backNy = scratch.y, backNz = scratch.z;

        Matrix4f matrix = pose.pose();
        matrix.transformPosition((float) a.x, (float) a.y, (float) a.z, scratch);
        float aX = scratch.x, aY = scratch.y, aZ = scratch.z;
        matrix.transformPosition((float) b.x, (float) b.y, (float) b.z, scratch);
        float bX = scratch.x, bY = scratch.y, bZ = scratch.z;
        matrix.transformPosition((float) c.x, (float) c.y, (float) c.z, scratch);
        float cX = scratch.x, cY = scratch.y, cZ = scratch.z;
        matrix.transformPosition((float) d.x, (float) d.y, (float) d.z, scratch);
        float dX = scratch.x, dY = scratch.y, dZ = scratch.z;

        vertex(consumer, aX, aY, aZ, minU, minV, frontNx, frontNy, frontNz, lightFrom, overlay);
        vertex(consumer, bX, bY, bZ, maxU, minV, frontNx, frontNy, frontNz, lightFrom, overlay);
        vertex(consumer, cX, cY, cZ, maxU, maxV, frontNx, frontNy, frontNz, lightTo, overlay);
        vertex(consumer, dX, dY, dZ, minU, maxV, frontNx, frontNy, frontNz, lightTo, overlay);

        // Reversing the corner order flips the winding so this quad faces the other way. UVs stay
        // tied to each corner, so the back shows the texture mirrored rather than shifted.
        vertex(consumer, dX, dY, dZ, minU, maxV, backNx, backNy, backNz, lightTo, overlay);
        vertex(consumer, cX, cY, cZ, maxU, maxV, backNx, backNy, backNz, lightTo, overlay);
        vertex(consumer, bX, bY, bZ, maxU, minV, backNx, backNy, backNz, lightFrom, overlay);
        vertex(consumer, aX, aY, aZ, minU, minV, backNx, backNy, backNz, lightFrom, overlay);
    }

    private static void vertex(VertexConsumer consumer, float x, float y, float z, float u, float v,
            float normalX, float normalY, float normalZ, int light, int overlay) {
        // A color of -1 has every ARGB bit set, which is opaque white, so the texture colors are
        // passed through unchanged.
        consumer.addVertex(x, y, z, -1, u, v, overlay, light, normalX, normalY, normalZ);
    }
}
