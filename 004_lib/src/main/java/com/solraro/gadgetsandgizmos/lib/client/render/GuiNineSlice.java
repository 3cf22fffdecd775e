/*
 * Lays out a nine-cell border panel over an integer rectangle and passes each cell to a painter,
 * which by default draws the region stretched over its cell. Border widths come from the left and
 * right corner columns and heights from the top and bottom corner rows, scaled; the centre takes
 * what is left. The constructor's size checks are what let layout read every column width and row
 * height from the corners alone.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A {@code 3 x 3} panel of texture regions. Corners are drawn at border size, edges stretch along
 * their side and the centre stretches in both directions.
 */
public record GuiNineSlice(
    GuiTextureRegion topLeft,
    GuiTextureRegion top,
    GuiTextureRegion topRight,
    GuiTextureRegion left,
    GuiTextureRegion center,
    GuiTextureRegion right,
    GuiTextureRegion bottomLeft,
    GuiTextureRegion bottom,
    GuiTextureRegion bottomRight
) {
    /**
     * A null region throws NullPointerException before any size is compared.
     */
    public GuiNineSlice {
        for (GuiTextureRegion region : new GuiTextureRegion[] {
            topLeft,top,topRight,left,center,right,bottomLeft,bottom,bottomRight
        }) {
            Objects.requireNonNull(region,"region");
        }
        // Every cell in a column must share its width and every cell in a row its height.
        if (
            topLeft.width() != left.width() ||
            left.width() != bottomLeft.width() ||
            top.width() != center.width() ||
            center.width() != bottom.width() ||
            topRight.width() != right.width() ||
            right.width() != bottomRight.width() ||
            topLeft.height() != top.height() ||
            top.height() != topRight.height() ||
            left.height() != center.height() ||
            center.height() != right.height() ||
            bottomLeft.height() != bottom.height() ||
            bottom.height() != bottomRight.height()
        ) {
            throw new IllegalArgumentException("Nine-slice regions must share column widths and row heights");
        }
    }

    public void draw(GuiGraphics graphics,int x,int y,int width,int height) {
        draw(graphics,x,y,width,height,1.0);
    }

    public record Area(int x,int y,int width,int height) {}

    /**
     * Gives the rectangle the centre cell covers at border scale 1.0, using the same split as
     * paint, so content can be placed inside the borders; both sizes are clamped at zero.
     */
    public Area centerBounds(int x,int y,int width,int height) {
        int left = leadingSize(width,topLeft.width(),topRight.width(),1.0);
        int right = Math.round(Math.min(width-left,topRight.width()));
        int top = leadingSize(height,topLeft.height(),bottomLeft.height(),1.0);
        int bottom = Math.round(Math.min(height-top,bottomLeft.height()));
        return new Area(x+left,y+top,Math.max(0,width-left-right),Math.max(0,height-top-bottom));
    }

    /**
     * Draws the panel with its borders scaled by the given factor. Borders shrink when the panel is
     * too small to hold both opposite borders at that scale.
     */
    public void draw(GuiGraphics graphics,int x,int y,int width,int height,double scale) {
        paint((region,rx,ry,rw,rh) -> region.draw(graphics,rx,ry,rw,rh),x,y,width,height,scale);
    }

    /** Lays out the nine cells and hands each one to the given painter. */
    public void paint(Painter painter,int x,int y,int width,int height,double scale) {
        // An empty panel returns before the scale is checked, so a bad scale is rejected only when
        // there is something to draw.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (!Double.isFinite(scale) || scale <= 0.0) {
            throw new IllegalArgumentException("Nine-slice border scale must be finite and positive");
        }
        // The trailing border takes the lesser of its scaled size and what the leading one left,
        // so left + right never exceeds width and the centre is never negative. For borders of 4
        // and 8 at scale 1.0, a width of 30 splits as 4, 18 and 8. A width of 10 splits as 3, 0
        // and 7.
        int left = leadingSize(width,topLeft.width(),topRight.width(),scale);
        int right = (int)Math.round(Math.min(width-left,topRight.width()*scale));
        int top = leadingSize(height,topLeft.height(),bottomLeft.height(),scale);
        int bottom = (int)Math.round(Math.min(height-top,bottomLeft.height()*scale));
        int centerWidth = width-left-right;
        int centerHeight = height-top-bottom;
        int centerX = x+left;
        int centerY = y+top;
        int rightX = centerX+centerWidth;
        int bottomY = centerY+centerHeight;
        // Cells go row by row from the top left, and a cell of zero size is still handed to the
        // painter.
        painter.draw(topLeft,x,y,left,top);
        painter.draw(this.top,centerX,y,centerWidth,top);
        painter.draw(topRight,rightX,y,right,top);
        painter.draw(this.left,x,centerY,left,centerHeight);
        painter.draw(center,centerX,centerY,centerWidth,centerHeight);
        painter.draw(this.right,rightX,centerY,right,centerHeight);
        painter.draw(bottomLeft,x,bottomY,left,bottom);
        painter.draw(this.bottom,centerX,bottomY,centerWidth,bottom);
        painter.draw(bottomRight,rightX,bottomY,right,bottom);
    }

    @FunctionalInterface
    public interface Painter {
        void draw(GuiTextureRegion region,int x,int y,int width,int height);
    }

    /**
     * The rounded result never exceeds available, because either the scaled size fits or a share
     * of available is taken.
     */
    private static int leadingSize(int available,int leading,int trailing,double scale) {
        double required = (double)leading+trailing;
        // When both borders do not fit at the requested scale, split the available size in
        // proportion to their source sizes.
        return (int)Math.round(required * scale <= available ? leading * scale : available * (double)leading / required);
    }
}
