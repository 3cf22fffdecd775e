/*
 * Draws a graph data port as three concentric circles of radius 5, 4 and 2, in that order, so each
 * later circle lies on top of the earlier ones. The circles are centred at x, y and scaled by zoom
 * through the pose stack. The pose is popped in a finally block so that a failure cannot leave the
 * transform applied. A zoom that is not finite or is not positive draws nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.gui.GuiGraphics;

/** Renders a graph data port as concentric circles. */
public final class GraphPortRenderer {
  private GraphPortRenderer() {}

  public static void data(
          final GuiGraphics graphics,
          final double x,
          final double y,
          final double zoom,
          final int border,
          final int data,
          final int highlight) {
    if (!Double.isFinite(zoom) || zoom <= 0.0D) {
      return;
    }
    graphics.pose().pushPose();
    try {
      graphics.pose().translate(x, y, 0);
      graphics.pose().scale((float) zoom, (float) zoom, 1);
      circle(graphics, 5, border);
      circle(graphics, 4, data);
      circle(graphics, 2, highlight);
    } finally {
      graphics.pose().popPose();
    }
  }

  private static void circle(
          final GuiGraphics graphics, final int radius, final int color) {
    GuiShapeRenderer.circle(graphics, 0.0, 0.0, radius, color);
  }
}
