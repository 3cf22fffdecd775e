/*
 * Draws world-area overlays as lines: the twelve edges of a box given by its eight corners.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class WorldAreaOverlayRenderer {
    /**
     * Corner pairs of the edges: corners 0-3 are the bottom face and 4-7 the top face in the same
     * order, so the edges are the bottom ring, the top ring and the four uprights.
     */
    private static final int[][] EDGES = {
        {0, 1}, {1, 2}, {2, 3}, {3, 0},
        {4, 5}, {5, 6}, {6, 7}, {7, 4},
        {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private WorldAreaOverlayRenderer() {
    }

    /** Adds the twelve edges of the box as line segments in the colour, opaque; each segment's normal is its direction. */
    public static void edges(
        final PoseStack pose,
        final VertexConsumer lines,
        final Vec3[] corners,
        final float red,
        final float green,
        final float blue
    ) {
        final PoseStack.Pose last = pose.last();
        for (final int[] edge : EDGES) {
            final Vec3 from = corners[edge[0]];
            final Vec3 to = corners[edge[1]];
            final Vec3 delta = to.subtract(from);
            final double length = delta.length();
            // A zero-length edge (a flat box) gets an upward normal instead of dividing by zero.
            final Vec3 normal = length < 1.0E-9 ? new Vec3(0, 1, 0) : delta.scale(1.0 / length);
            for (final Vec3 point : new Vec3[] {from, to}) {
                lines.addVertex(last, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(red, green, blue, 1.0F)
                    .setNormal(last, (float) normal.x, (float) normal.y, (float) normal.z);
            }
        }
    }
}
