/*
 * Fixed pixel geometry for a 190 by 104 recipe panel. Inputs sit on a four-column grid at the
 * left, and two grey arrows on the output row point to an intermediate slot and a result slot.
 * render draws only text: the process title at the top and the wrapped completion text from y 80
 * downward.
 */
package com.solraro.gadgetsandgizmos.lib.client.recipe;

import com.solraro.gadgetsandgizmos.lib.create.ProcessingTransformationRecipes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ProcessingTransformationLayout {

    public static final int WIDTH = 190;
    public static final int HEIGHT = 104;
    public static final int INTERMEDIATE_X = 112;
    public static final int RESULT_X = 164;
    public static final int OUTPUT_Y = 28;

    private ProcessingTransformationLayout() {
    }

    public static int inputX(final int index) {
        // The column is index mod 4, so index 5 lands at x 8 + 1 * 20 = 28, and inputY(5) puts it
        // in row 1 at y 38.
        return 8 + (index % 4) * 20;
    }

    public static int inputY(final int index) {
        return 18 + (index / 4) * 20;
    }

    public static void render(final GuiGraphics graphics, final int x, final int y,
            final ProcessingTransformationRecipes.View view) {
        final var font = Minecraft.getInstance().font;

        graphics.drawString(font, view.process(), x + 8, y + 4, 0x555555, false);

        graphics.drawString(font, Component.literal(">"), x + 92, y + OUTPUT_Y + 4, 0x555555, false);
        graphics.drawString(font, Component.literal(">"), x + 140, y + OUTPUT_Y + 4, 0x555555, false);

        int lineY = y + 80;
        for (final var line : font.split(view.completion(), WIDTH - 16)) {
            graphics.drawString(font, line, x + 8, lineY, 0x555555, false);
            lineY += font.lineHeight;
        }
    }
}
