/*
 * Draws a validated region of a GUI texture in three ways. It can stretch the region to any size
 * with one blit, scale it uniformly and center it in a box, or tile it horizontally at a scale set
 * by the target height. The scaled variants push the pose, transform it, draw in region-sized
 * units, and pop in a finally block so the pose stack stays balanced even when drawing throws.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A fixed region in a GUI texture atlas, together with the atlas dimensions.
 */
public record GuiTextureRegion(ResourceLocation texture, int textureWidth,
                               int textureHeight, int u, int v, int width,
                               int height) {
    public GuiTextureRegion {
        Objects.requireNonNull(texture, "texture");
        // Bounds are written as u > textureWidth - width to avoid int overflow in u + width, so in
        // a 256-wide atlas a 20-wide region allows u up to 236.
        if (textureWidth <= 0 || textureHeight <= 0 || u < 0 || v < 0
            || width <= 0 || height <= 0
            || u > textureWidth - width || v > textureHeight - height)
            throw new IllegalArgumentException(
                "GUI region must fit inside its texture atlas");
    }

    public void draw(GuiGraphics graphics, int x, int y) {
        draw(graphics, x, y, width, height);
    }

    public void draw(GuiGraphics graphics, int x, int y, int drawWidth,
                     int drawHeight) {
        if (drawWidth <= 0 || drawHeight <= 0) return;
        // One blit stretches the whole source region to the requested size, so aspect ratio is not
        // kept.
        graphics.blit(texture, x, y, drawWidth, drawHeight,
            u, v, width, height, textureWidth, textureHeight);
    }

    public void drawFitted(GuiGraphics graphics, int x, int y, int drawWidth,
                           int drawHeight) {
        if (drawWidth <= 0 || drawHeight <= 0) return;
        // Example: a 20x10 region in a 40x40 box scales by min(2, 4) = 2, is drawn 40x20, and is
        // offset down by (40 - 20) / 2 = 10.
        float scale = Math.min(drawWidth / (float) width,
            drawHeight / (float) height);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x + (drawWidth - width * scale) / 2.0F,
                y + (drawHeight - height * scale) / 2.0F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            // Draws at the origin because the position and scale are already in the pose.
            draw(graphics, 0, 0);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Draws the region scaled to the given height, keeping fixed-size left and
     * right end caps and repeating the middle columns between them.
     */
    public void drawHorizontallyTiled(GuiGraphics graphics, int x, int y,
                                      int drawWidth, int drawHeight,
                                      int leftWidth, int rightWidth) {
        // The caps are checked before the empty-size return, so bad caps throw even for a
        // zero-size draw.
        if (leftWidth < 0 || rightWidth < 0 || leftWidth + rightWidth >= width)
            throw new IllegalArgumentException(
                "GUI end caps must leave a repeatable middle");
        if (drawWidth <= 0 || drawHeight <= 0) return;
        float scale = drawHeight / (float) height;
        // Example: caps of 3 and 3 at scale 2 need a draw width of at least 12.
        if (drawWidth < (leftWidth + rightWidth) * scale)
            throw new IllegalArgumentException(
                "GUI width must fit both end caps");
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            // Example: a region 20 wide and 10 high drawn 20 high and 100 wide gives scale 2 and
            // total 50. With caps of 3 and 3 the middle is 14, so middles go at 3, 17 and 31 (14
            // each) and at 45 (2 wide), and the right cap goes at 47.
            int total = Math.round(drawWidth / scale);
            drawStrip(graphics, 0, 0, leftWidth);
            int middle = width - leftWidth - rightWidth;
            for (int pos = leftWidth; pos < total - rightWidth; pos += middle)
                drawStrip(graphics, pos, leftWidth,
                    Math.min(middle, total - rightWidth - pos));
            drawStrip(graphics, total - rightWidth, width - rightWidth,
                rightWidth);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawStrip(GuiGraphics graphics, int x, int sourceX,
                           int stripWidth) {
        // Skips zero-width strips, such as a zero-width end cap.
        if (stripWidth <= 0) return;
        graphics.blit(texture, x, 0, stripWidth, height, u + sourceX, v,
            stripWidth, height, textureWidth, textureHeight);
    }
}
