/*
 * Draws a hologram plane's editing handles into the debug-quads buffer. Every handle except MOVE
 * is a cuboid at its corner with per-handle half extents. MOVE is a flat plus sign with four
 * arrowheads, set just off the plane on the viewer's side. The selected handle gets a different
 * colour. All geometry is built from the plane's right, up and normal axes and emitted through the
 * pose stack's current matrix.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.display.HologramPlane;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Draws resize cuboids and the planar centre move cross for a hologram plane. */
public final class HologramPlaneHandles {
    public static final double MOVE_OFFSET = 0.02;

    private HologramPlaneHandles() {}

    public static void render(
            HologramPlane plane, PoseStack poses, MultiBufferSource buffers,
            @Nullable HologramPlane.Handle selected) {
        // Uses center plus normal as the viewer position, which puts the cross on the
        // positive-normal side.
        render(plane, poses, buffers, selected, plane.center().add(plane.normal()));
    }

    /** Places the move cross on the viewer-facing side of the image plane. */
    public static Vec3 moveOrigin(HologramPlane plane, Vec3 viewer) {
        // A viewer lying exactly in the plane counts as the positive side, since only a negative
        // dot flips the side.
        double side = viewer.subtract(plane.center()).dot(plane.normal()) < 0.0 ? -1.0 : 1.0;
        return plane.center().add(plane.normal().scale(side * MOVE_OFFSET));
    }

    public static void render(
            HologramPlane plane, PoseStack poses, MultiBufferSource buffers, @Nullable HologramPlane.Handle selected,
            Vec3 viewer) {
        VertexConsumer vertices = buffers.getBuffer(RenderType.debugQuads());
        for (HologramPlane.Handle handle : HologramPlane.Handle.values()) {
            int color = handle == selected ? 0xFFF6D57A : 0xDD64D9EB;
            if (handle == HologramPlane.Handle.MOVE) move(plane, poses, vertices, color, viewer);
            else {
                Vec3 size = plane.handleHalfExtents(handle);
                cuboid(
                    poses, vertices, color,
                        plane.corner(handle), plane.right().scale(size.x), plane.up().scale(size.y), plane.normal().scale(size.z));
            }
        }
    }

    /**
     * right, up and normal are half-extent vectors. For each sign, the loop emits one face along
     * each axis, giving six quads whose corners are the centre plus or minus each vector.
     */
    static void cuboid(PoseStack poses, VertexConsumer vertices, int color, Vec3 center, Vec3 right, Vec3 up, Vec3 normal) {
        for (int sign : new int[] { -1, 1 }) {
            Vec3 face = center.add(normal.scale(sign));
            quad(poses, vertices, color, face.subtract(right).subtract(up), face.add(right).subtract(up),
                    face.add(right).add(up), face.subtract(right).add(up));
            face = center.add(right.scale(sign));
            quad(poses, vertices, color, face.subtract(normal).subtract(up), face.add(normal).subtract(up),
                    face.add(normal).add(up), face.subtract(normal).add(up));
            face = center.add(up.scale(sign));
            quad(poses, vertices, color, face.subtract(right).subtract(normal), face.add(right).subtract(normal),
                    face.add(right).add(normal), face.subtract(right).add(normal));
        }
    }

    private static void move(HologramPlane plane, PoseStack poses, VertexConsumer vertices, int color, Vec3 viewer) {
        double r = plane.moveRadius();
        Vec3 origin = moveOrigin(plane, viewer);
        // Two crossing bars, each with half length 0.75r and half thickness 0.09r. For r = 1 the
        // horizontal bar spans x from -0.75 to 0.75 and y from -0.09 to 0.09.
        rectangle(plane, origin, poses, vertices, color, -r * .75, -r * .09, r * .75, r * .09);
        rectangle(plane, origin, poses, vertices, color, -r * .09, -r * .75, r * .09, r * .75);
        for (int sign : new int[] { -1, 1 }) {
            // Each arrowhead has its tip at distance r along one axis and its base 0.55r out and
            // 0.64r wide, so it overlaps the end of its bar.
            arrow(plane, origin, poses, vertices, color, sign * r, 0, sign * r * .55, r * .32, sign * r * .55, -r * .32);
            arrow(plane, origin, poses, vertices, color, 0, sign * r, r * .32, sign * r * .55, -r * .32, sign * r * .55);
        }
    }

    private static void rectangle(
            HologramPlane p, Vec3 origin, PoseStack poses, VertexConsumer v, int color,
            double x1, double y1, double x2, double y2) {
        quad(
                poses, v, color, at(p, origin, x1, y1), at(p, origin, x2, y1),
                at(p, origin, x2, y2), at(p, origin, x1, y2)
        );
    }

    private static void arrow(
            HologramPlane p, Vec3 origin, PoseStack poses, VertexConsumer v, int color,
            double x1, double y1, double x2, double y2, double x3, double y3) {
        // The tip is passed twice, making a degenerate quad that renders as a triangle.
        Vec3 tip = at(p, origin, x1, y1);
        quad(
                poses, v, color, tip, at(p, origin, x2, y2), at(p, origin, x3, y3), tip
        );
    }

    private static Vec3 at(HologramPlane p, Vec3 origin, double x, double y) {
        return origin.add(p.right().scale(x)).add(p.up().scale(y));
    }

    private static void quad(PoseStack poses, VertexConsumer vertices, int color, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        // The pose is read for every vertex, so whatever transform the caller pushed onto the
        // stack applies to each point.
        for (Vec3 point : new Vec3[] { a, b, c, d }) vertices.addVertex(
            poses.last().pose(), (float) point.x, (float) point.y, (float) point.z).setColor(color);
    }
}
