/*
 * Draws an item icon inside painted GUI layers so it stays visible: the item is drawn in its own
 * flattened depth layer pushed in front of the panel it sits on (item models are deep and would
 * otherwise poke through or hide behind the painted layers), scaled from 16 px to the size asked.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class LayeredItemRenderer {
    /** How far in front of the current layer the item is drawn. */
    private static final float ITEM_LAYER_DEPTH = 100.0F;

    private LayeredItemRenderer() {
    }

    public static void renderVisible(GuiGraphics graphics, ItemStack stack, int x, int y) {
        renderVisible(graphics, stack, x, y, 16);
    }

    /** Empty stacks and non-positive sizes draw nothing. */
    public static void renderVisible(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        if (graphics == null || stack == null || stack.isEmpty() || size <= 0) {
            return;
        }
        try (GuiRenderLayer ignored = GuiRenderLayer.pushFlattened(graphics, ITEM_LAYER_DEPTH)) {
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(size / 16.0F, size / 16.0F, 1.0F);
            graphics.renderItem(stack, 0, 0);
        }
    }
}
