/*
 * Draws small preview controls, an item slot and a color swatch, at a fractional position and
 * scale. Each method draws nothing if the scale is non-finite or non-positive. Each pops its pose
 * in finally, so a draw that throws still leaves the pose stack balanced.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class GuiControlPreviews {

    private GuiControlPreviews() {}

    public static void drawItemSlot(GuiGraphics graphics, ItemStack stack, double left, double top, int color, boolean render, double scale) {
        if(!Double.isFinite(scale) || scale <= 0) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(left, top, 0);
            graphics.pose().scale((float)scale, (float)scale, 1);
            // The background keeps the color's RGB but forces alpha to 0x55, while the outline
            // uses the color as given.
            graphics.fill(0, 0, 18, 18, (color & 0x00FFFFFF) | 0x55000000);
            if(render && stack != null && !stack.isEmpty()) graphics.renderItem(stack, 1, 1);
            graphics.renderOutline(0, 0, 18, 18, color);
        } finally {
            graphics.pose().popPose();
        }
    }

    public static void drawColorSwatch(GuiGraphics graphics, double left, double top, int color, double scale) {
        if(!Double.isFinite(scale) || scale <= 0) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(left, top, 0);
            graphics.pose().scale((float)scale, (float)scale, 1);
            graphics.fill(0, 1, 14, 13, 0xFF1D242B);
            graphics.fill(2, 3, 12, 11, color);
        } finally {
            graphics.pose().popPose();
        }
    }

}
