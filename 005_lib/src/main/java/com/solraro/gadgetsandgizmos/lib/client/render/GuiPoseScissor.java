/*
 * A GUI clip rectangle given in the coordinates of the current pose. push maps the rectangle's
 * corners through graphics.pose() (so translated or scaled panels clip where they are drawn),
 * enables the scissor on the bounding box of the mapped corners, and close disables it again;
 * used in try-with-resources so the scissor stack stays balanced when drawing throws.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Vector3f;

/** A scissor of pose-local GUI coordinates, closed to pop it. */
public final class GuiPoseScissor implements AutoCloseable {
    private final GuiGraphics graphics;
    private boolean closed;

    private GuiPoseScissor(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    /** Clips to the pose-local rectangle (min inclusive, max exclusive); an inverted rectangle clips everything. */
    public static GuiPoseScissor push(GuiGraphics graphics, int minX, int minY, int maxX, int maxY) {
        var pose = graphics.pose().last().pose();
        float left = Float.POSITIVE_INFINITY, top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            var point = pose.transformPosition(corner % 2 == 0 ? minX : maxX, corner < 2 ? minY : maxY, 0f, new Vector3f());
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        int x0 = (int) Math.floor(left), y0 = (int) Math.floor(top);
        graphics.enableScissor(x0, y0, Math.max(x0, (int) Math.ceil(right)), Math.max(y0, (int) Math.ceil(bottom)));
        return new GuiPoseScissor(graphics);
    }

    /** Pops the scissor; closing twice pops once. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        graphics.disableScissor();
    }
}
