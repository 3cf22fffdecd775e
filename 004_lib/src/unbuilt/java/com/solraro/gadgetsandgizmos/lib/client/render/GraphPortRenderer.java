/*
 * Draws a graph port marker: three concentric filled circles of radius 5, 4 and 2, in the outer,
 * fill and highlight colours, centred at x, y and scaled by zoom.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.gui.GuiGraphics;

public final class GraphPortRenderer {

    private GraphPortRenderer() {
    }

    public static void data(
            final GuiGraphics graphics,
            final double x,
            final double y,
            final double zoom,
            final int outer,
            final int fill,
            final int highlight
    ) {
        // A non-finite or non-positive zoom draws nothing.
        if (!Double.isFinite(zoom) || zoom <= 0.0) {
            return;
        }

        // The pop is in finally, so the pose is restored even if drawing throws.
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0);
            graphics.pose().scale((float) zoom, (float) zoom, 1.0F);
            circle(graphics, 5, outer);
            circle(graphics, 4, fill);
            circle(graphics, 2, highlight);
        } finally {
            graphics.pose().popPose();
        }
    }

    // Filled circle drawn as one horizontal strip per row.
    private static void circle(final GuiGraphics graphics, final int radius, final int col) {
        for (int y = -radius; y <= radius; y++) {
            // Half-width rounds down; for radius 2 at y = 1, sqrt(3) ≈ 1.73 gives half 1, a strip
            // from -1 to 1, three pixels wide.
            final int half = (int) Math.floor(Math.sqrt(Math.max(0, radius * radius - y * y)));
            graphics.fill(-half, y, half + 1, y + 1, col);
        }
    }
}
