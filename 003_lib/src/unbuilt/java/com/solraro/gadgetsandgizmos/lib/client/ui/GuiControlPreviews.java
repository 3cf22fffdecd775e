/*
 * Static helpers draw small previews of option controls straight onto a GuiGraphics: fitted text,
 * a toggle switch, an item slot and a colour swatch. Each helper that changes the pose matrix
 * pushes it first and pops it in a finally block, so later drawing is unaffected even if drawing
 * throws. A non-finite or non-positive scale makes a helper return without drawing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Deterministic miniature renderers for option controls.
 */
public final class GuiControlPreviews {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private GuiControlPreviews() {}

    /**
     * Draws shadowed text vertically centred inside a bounded rectangle, scaled down to fit
     * and never above the given maximum scale.
     */
    public static void drawFittedText(GuiGraphics graphics, Font font, Component text,
                                      int x, int y, int width, int height, float maximumScale,
                                      int color, boolean center) {
        // An empty box or an invalid maximum scale draws nothing.
        if (width <= 0 || height <= 0 || !Float.isFinite(maximumScale) || maximumScale <= 0F) return;
        int textWidth = font.width(text);
        // The scale is the smallest of the maximum, the width ratio and the height ratio; Math.max
        // guards empty text. For example, text 100 wide in a 50x20 box with line height 9 and
        // maximum 1 gives min(1, 0.5, 2.2) = 0.5.
        float scale = Math.min(maximumScale, Math.min(
                (float) width / Math.max(1, textWidth),
                (float) height / Math.max(1, font.lineHeight)));
        graphics.pose().pushPose();
        try {
            // Offsets are computed in unscaled screen units before scaling is applied, and z 1
            // lifts the text slightly.
            graphics.pose().translate(center ? x + (width - textWidth * scale) / 2F : x,
                    y + (height - font.lineHeight * scale) / 2F, 1F);
            graphics.pose().scale(scale, scale, 1F);
            graphics.drawString(font, text, 0, 0, color, true);
        } finally {
            graphics.pose().popPose();
        }
    }

    /** Draws a small two-sided switch aligned inside a row's trailing edge. */
    public static void drawBooleanSwitch(GuiGraphics graphics, int rowRight, int rowTop,
                                         int rowHeight, boolean enabled, double scale) {
        if (!Double.isFinite(scale) || scale <= 0D) return;
        // Sizes scale from a 20x10 base with a 3-pixel gutter, but never drop below 12x7 and 2.
        // For example, scale 0.5 gives 10 and 5, raised to 12 and 7.
        int width = Math.max(12, (int) Math.round(20D * scale));
        int height = Math.max(7, (int) Math.round(10D * scale));
        int gutter = Math.max(2, (int) Math.round(3D * scale));
        int left = rowRight - width - gutter;
        // Centred vertically, but never less than 2 pixels below the row top.
        int top = rowTop + Math.max(2, (rowHeight - height) / 2);
        int handle = Math.max(4, width / 3);
        graphics.fill(left, top, left + width, top + height, enabled ? 0xFF4C9E70 : 0xFF394952);
        // The handle sits at the right when enabled and at the left when disabled, inset 2 pixels
        // from that end.
        int handleLeft = enabled ? left + width - handle - 2 : left + 2;
        graphics.fill(handleLeft, top + 1, handleLeft + handle, top + height - 1,
                enabled ? 0xFFCAF4D8 : 0xFFB7C3C7);
    }

    /**
     * Draws an item slot frame tinted by the highlight colour, optionally with the item inside.
     * A null or empty stack draws only the frame.
     */
    public static void drawItemSlot(GuiGraphics graphics, ItemStack stack,
                                    double x, double y, int highlight, boolean renderItem,
                                    double scale) {
        if (!Double.isFinite(scale) || scale <= 0D) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0D);
            graphics.pose().scale((float) scale, (float) scale, 1F);
            // The backdrop keeps the highlight's RGB with a fixed 0x55 alpha; the outline uses the
            // full highlight colour.
            graphics.fill(0, 0, 18, 18, 0x55000000 | (highlight & 0x00FFFFFF));
            // The item sits 1 unit in, and the outline is drawn after it so it stays on top.
            if (renderItem && stack != null && !stack.isEmpty()) graphics.renderItem(stack, 1, 1);
            graphics.renderOutline(0, 0, 18, 18, highlight);
        } finally {
            graphics.pose().popPose();
        }
    }

    /** Draws a fixed-size colour chip on a dark backing. */
    public static void drawColorSwatch(GuiGraphics graphics, double x, double y, int argb, double scale) {
        if (!Double.isFinite(scale) || scale <= 0D) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0D);
            graphics.pose().scale((float) scale, (float) scale, 1F);
            // A 14x12 dark backing surrounds a 10x8 chip inset by 2 units.
            graphics.fill(0, 1, 14, 13, 0xFF1D242B);
            graphics.fill(2, 3, 12, 11, argb);
        } finally {
            graphics.pose().popPose();
        }
    }

}
