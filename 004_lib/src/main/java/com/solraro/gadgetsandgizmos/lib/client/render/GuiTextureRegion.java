/*
 * Describes a sub-rectangle of a texture by its pixel bounds and the texture's full size, and
 * draws it stretched, fitted, recoloured, tiled, or as a capped row. Every variant ends in a
 * GuiGraphics.blit. Fitted and capped-row drawing first push a translation and scale, and restore
 * it in a finally block even when drawing throws.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A rectangular area within a GUI texture atlas. Callers can describe the region once and then
 * draw it at many GUI sizes without changing the UV mapping.
 */
public record GuiTextureRegion(
    ResourceLocation texture,int textureWidth,int textureHeight,
    int u,int v,int width,int height
) {
    public GuiTextureRegion {
        Objects.requireNonNull(texture,"texture");
        // The last two tests mean u + width <= textureWidth and v + height <= textureHeight, so
        // the region lies wholly inside the texture.
        if (
            textureWidth <= 0 || textureHeight <= 0 ||
            u < 0 || v < 0 || width <= 0 || height <= 0 ||
            u > textureWidth-width || v > textureHeight-height
        ) {
            throw new IllegalArgumentException("GUI region must fit inside its texture atlas");
        }
    }

    public void draw(GuiGraphics graphics,int x,int y) {
        draw(graphics,x,y,width,height);
    }

    public void draw(GuiGraphics graphics,int x,int y,int drawWidth,int drawHeight) {
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // Stretches the source region over the destination rectangle.
        graphics.blit(
            texture,x,y,drawWidth,drawHeight,u,v,width,height,textureWidth,textureHeight
        );
    }

    /**
     * Draws the region tinted so that texels of {@code sourceRgb} come out as {@code rgb}. The shader
     * colour is reset to white afterwards.
     */
    public void drawRecolored(
        GuiGraphics graphics,int x,int y,int drawWidth,int drawHeight,int rgb,int sourceRgb
    ) {
        // Each channel's tint is rgb divided by sourceRgb, so a zero source channel would divide
        // by zero. For sourceRgb 0x808080 and rgb 0xFF4000, the factors are about 1.99, 0.5 and 0,
        // so a 0x80 texel comes out as 0xFF, 0x40 and 0x00.
        int sourceR = (sourceRgb >> 16) & 0xFF;
        int sourceG = (sourceRgb >> 8) & 0xFF;
        int sourceB = sourceRgb & 0xFF;
        if (sourceR == 0 || sourceG == 0 || sourceB == 0) {
            throw new IllegalArgumentException("Source RGB channels must be nonzero");
        }
        // GuiGraphics multiplies texture samples by the current shader colour.
        graphics.setColor(
            ((rgb >> 16) & 0xFF) / (float)sourceR,
            ((rgb >> 8) & 0xFF) / (float)sourceG,
            (rgb & 0xFF) / (float)sourceB,
            1.0F
        );
        try {
            draw(graphics,x,y,drawWidth,drawHeight);
        } finally {
            graphics.setColor(1.0F,1.0F,1.0F,1.0F);
        }
    }

    public void drawFitted(GuiGraphics graphics,int x,int y,int drawWidth,int drawHeight) {
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // The smaller ratio makes the whole region fit. For example, a 32 x 16 region in a 100 x
        // 100 area gets scale 3.125, covers 100 x 50 and is moved 25 down to centre it.
        float scale = Math.min(drawWidth/(float)width,drawHeight/(float)height);
        float scaledWidth = width*scale;
        float scaledHeight = height*scale;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(
                x+(drawWidth-scaledWidth)/2.0F,
                y+(drawHeight-scaledHeight)/2.0F,
                0.0F
            );
            graphics.pose().scale(scale,scale,1.0F);
            draw(graphics,0,0);
        } finally {
            graphics.pose().popPose();
        }
    }
    /**
     * Draws a row made of {@code left cap + repeatable middle + right cap}, scaled uniformly to the
     * draw height. The caps are drawn once while only the middle is horizontally tiled.
     */
    public void drawHorizontallyTiled(
        GuiGraphics graphics,int x,int y,int drawWidth,int drawHeight,int leftCapWidth,int rightCapWidth
    ) {
        // The tile width is width minus both caps, so a zero tile would never advance the loop
        // below.
        if (leftCapWidth < 0 || rightCapWidth < 0 || leftCapWidth+rightCapWidth >= width) {
            throw new IllegalArgumentException("GUI end caps must leave a repeatable middle");
        }
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        // One scale from the height applies to both axes, so the caps keep their proportions and
        // only the number of middle tiles changes.
        float scale = drawHeight/(float)height;
        if (drawWidth < (leftCapWidth+rightCapWidth)*scale) {
            throw new IllegalArgumentException("GUI width must fit both end caps");
        }
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x,y,0.0F);
            graphics.pose().scale(scale,scale,1.0F);
            // localWidth is the draw width in source pixels. With width 12, caps of 3 and a draw
            // height equal to height, a draw width of 20 puts the left cap at 0, middles at 3, 9
            // and 15 with widths 6, 6 and 2, and the right cap at 17.
            int localWidth = Math.round(drawWidth/scale);
            drawStrip(graphics,0,0,leftCapWidth);
            int tileWidth = width-leftCapWidth-rightCapWidth;
            for (int position = leftCapWidth;position < localWidth-rightCapWidth;position += tileWidth) {
                drawStrip(graphics,position,leftCapWidth,Math.min(tileWidth,localWidth-rightCapWidth-position));
            }
            drawStrip(graphics,localWidth-rightCapWidth,width-rightCapWidth,rightCapWidth);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Repeats the region over a larger rectangle. The repeated draws are scissored so the last row
     * and column remain in bounds.
     */
    public void drawTiled(
        GuiGraphics graphics,int x,int y,int drawWidth,int drawHeight,int tileWidth,int tileHeight
    ) {
        if (tileWidth <= 0 || tileHeight <= 0) {
            throw new IllegalArgumentException("GUI tile dimensions must be positive");
        }
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }
        try (GuiPoseScissor clip =
            GuiPoseScissor.push(graphics,x,y,x+drawWidth,y+drawHeight)) {
            // Every tile is the whole region stretched to tileWidth x tileHeight, so the last row
            // and column may run past the area.
            for (int row = 0;row < drawHeight;row += tileHeight) {
                for (int column = 0;column < drawWidth;column += tileWidth) {
                    draw(graphics,x+column,y+row,tileWidth,tileHeight);
                }
            }
        }
    }

    /**
     * Copies stripWidth source columns starting at sourceX within the region one to one, at full
     * region height, in the current pose.
     */
    private void drawStrip(GuiGraphics graphics,int x,int sourceX,int stripWidth) {
        if (stripWidth <= 0) {
            return;
        }
        graphics.blit(
            texture,x,0,stripWidth,height,u+sourceX,v,stripWidth,height,
            textureWidth,textureHeight
        );
    }

}
