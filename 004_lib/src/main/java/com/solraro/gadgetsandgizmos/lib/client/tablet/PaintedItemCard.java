/*
 * Draws one inventory-style card: a fixed WIDTH by HEIGHT frame taken from a texture sheet, the
 * item icon, an "X" count and a wrapped name. All positions are offsets from the card's top-left
 * corner, and the caller chooses where each card goes.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PaintedItemCard {
    public static final int WIDTH = 72;
    public static final int HEIGHT = 66;
    public static final int ROW_HEIGHT = 67;
    public static final int COLUMNS = 4;

    private final GuiTextureRegion frame;

    public PaintedItemCard(ResourceLocation sheet) {
        this.frame = new GuiTextureRegion(sheet, 320, 400, 0, 334, WIDTH, HEIGHT);
    }

    public void draw(TabletAppClientContext ctx, ItemStack stack, String name, long count, int x, int y) {
        frame.draw(ctx.graphics(), x, y);
        // The frame, count and name are still drawn for an empty stack; only the icon is left out.
        if (!stack.isEmpty()) {
            ctx.graphics().renderItem(stack, x + 21, y + 9);
        }
        // The count goes in a 23 by 22 box to the right of the icon, fitted so large counts stay
        // inside the frame.
        GuiControlPreviews.drawFittedText(
            ctx.graphics(),
            ctx.font(),
            Component.literal("X" + count),
            x + 46,
            y + 6,
            23,
            22,
            1.0F,
            0xFFECECEC,
            false
        );
        // The name is wrapped onto at most two lines in the 47 by 14 strip at the bottom of the
        // card.
        GuiControlPreviews.drawFittedWrappedText(
            ctx.graphics(),
            ctx.font(),
            Component.literal(name),
            x + 9,
            y + 44,
            47,
            14,
            0.85F,
            2,
            0xFFECECEC,
            false
        );
    }
}
