/*
 * Draws tablet card artwork cut from one 320x400 atlas: a background, nine-slice frames for three
 * card sizes, buttons and icons. Frames and tinted buttons multiply the texture by a color
 * normalized so its brightest channel becomes 1.0, and restore white afterward so later draws are
 * untinted.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.tablet.ControlCardStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PaintedCardArtwork {
    private final ResourceLocation atlas;
    private final GuiNineSlice single;
    private final GuiNineSlice wide;
    private final GuiNineSlice tall;
    private final GuiNineSlice button;

    public PaintedCardArtwork(ResourceLocation atlas) {
        this.atlas = atlas;
        this.single = PaintedGuiStyle.slice(this.region(32, 264, 72, 66), 3, 3, 3, 3);
        this.wide = PaintedGuiStyle.slice(this.region(117, 334, 144, 66), 3, 3, 3, 3);
        this.tall = PaintedGuiStyle.slice(this.region(32, 334, 72, 66), 3, 3, 3, 3);
        this.button = PaintedGuiStyle.slice(this.region(217, 319, 44, 11), 2, 2, 2, 2);
    }

    public void background(GuiGraphics graphics) {
        this.region(0, 0, 320, 180).draw(graphics, 0, 0);
    }

    public void frame(GuiGraphics graphics, ControlCardStyle.Size size, int color, int x, int y, int width, int height) {
        // The divisor is the brightest channel with a floor of 48, e.g. 0x204080 gives 128 and a
        // tint of (0.25, 0.5, 1.0), while 0x101010 gives 48 and about 0.33 per channel, so dark
        // colors stay dark.
        int max = Math.max(48, Math.max(color >> 16 & 0xFF, Math.max(color >> 8 & 0xFF, color & 0xFF)));
        graphics.setColor((float)(color >> 16 & 0xFF) / max, (float)(color >> 8 & 0xFF) / max, (float)(color & 0xFF) / max, 1.0F);

        try {
            (size == ControlCardStyle.Size.WIDE ? this.wide : size == ControlCardStyle.Size.TALL ? this.tall : this.single).draw(graphics, x, y, width, height);
        } finally {
            // Reset in finally so a failed draw cannot leave the tint on later rendering.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    public void button(GuiGraphics graphics, int x, int y, int width, int height) {
        this.button.draw(graphics, x, y, width, height);
    }

    /**
     * Same tint normalization as frame, applied to the button slice.
     */
    public void button(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        int max = Math.max(48, Math.max(color >> 16 & 0xFF, Math.max(color >> 8 & 0xFF, color & 0xFF)));
        graphics.setColor((float)(color >> 16 & 0xFF) / max, (float)(color >> 8 & 0xFF) / max, (float)(color & 0xFF) / max, 1.0F);

        try {
            this.button.draw(graphics, x, y, width, height);
        } finally {
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    public void addIcon(GuiGraphics graphics, int x, int y, int width, int height) {
        // Stretches the 31x33 region to the requested size; callers choose the aspect ratio.
        this.region(268, 367, 31, 33).draw(graphics, x, y, width, height);
    }

    public void editIcon(GuiGraphics graphics, int x, int y, int size) {
        // Edit and delete icons are square and scaled to size on both axes.
        this.region(283, 319, 10, 10).draw(graphics, x, y, size, size);
    }

    public void deleteIcon(GuiGraphics graphics, int x, int y, int size) {
        this.region(283, 335, 10, 10).draw(graphics, x, y, size, size);
    }

    private GuiTextureRegion region(int x, int y, int width, int height) {
        return new GuiTextureRegion(this.atlas, 320, 400, x, y, width, height);
    }
}
