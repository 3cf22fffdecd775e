/*
 * Geometry and drawing for a horizontal slider whose value is a fraction from 0 to 1. thumbLeft
 * maps a fraction to the thumb's left pixel, and fractionAt maps a mouse x back to a fraction.
 * draw uses thumbLeft to place the thumb and fills the strip up to the thumb's centre.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

/** Appearance of a horizontal slider: a fill strip and a tiled thumb. */
public record PaintedSliderStyle(GuiTextureRegion fill, GuiTextureRegion thumb, int thumbWidth) {
    public PaintedSliderStyle {
        Objects.requireNonNull(fill);
        Objects.requireNonNull(thumb);
        // drawHorizontallyTiled is called with 1-pixel edges, so the thumb must be at least 2 wide
        // and its texture at least 3 wide.
        if (thumbWidth < 2 || thumb.width() < 3) {
            throw new IllegalArgumentException("Slider thumb must retain both edges and a middle");
        }
    }

    /**
     * The thumb travels across width minus thumbWidth. For example, x 10, width 100, thumbWidth 8
     * and fraction 0.5 give 10 + round(0.5 * 92) = 56.
     */
    public int thumbLeft(int x, int width, double fraction) {
        return x + (int) Math.round(Math.clamp(fraction, 0.0, 1.0)
                * Math.max(0, width - thumbWidth));
    }

    /**
     * This is the inverse of thumbLeft, measured from the thumb's centre. Max(1, ...) prevents
     * division by zero when the track is no wider than the thumb.
     */
    public double fractionAt(double mouseX, int x, int width) {
        return Math.clamp((mouseX - x - thumbWidth / 2.0) / Math.max(1, width - thumbWidth), 0.0, 1.0);
    }

    public void draw(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            double fraction,
            boolean highlighted) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int left = thumbLeft(x, width, fraction);
        // The fill reaches the thumb's centre. With the example above, 56 - 10 + 4 = 50 pixels are
        // filled.
        int filled = Math.min(width, left - x + thumbWidth / 2);
        if (filled > 0) {
            // The source width is scaled in proportion to the filled part and is at least 1. A
            // 100-wide fill texture with 50 of 100 filled samples 50 texels.
            int sourceWidth = Math.max(1, (int) Math.round((double) (fill.width() * filled) / width));
            graphics.blit(fill.texture(), x, y + (height - fill.height()) / 2, filled,
                    fill.height(), fill.u(), fill.v(), sourceWidth, fill.height(),
                    fill.textureWidth(), fill.textureHeight());
        }
        int top = y + (height - thumb.height()) / 2;
        thumb.drawHorizontallyTiled(graphics, left, top, thumbWidth, thumb.height(), 1, 1);
        if (highlighted) {
            graphics.fill(left + 1, top + 1, left + thumbWidth - 1,
                    top + thumb.height() - 1, 0x33FFFFFF);
        }
    }
}
