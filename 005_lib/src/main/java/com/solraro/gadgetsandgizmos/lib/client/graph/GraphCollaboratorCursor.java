/*
 * Draws a collaborator marker as a 5-pixel-radius dark disc with a 4-pixel-radius disc in the
 * player's colour inside it, plus a name tag to the lower right. The colour is forced opaque by
 * OR-ing in a full alpha byte.
 */
package com.solraro.gadgetsandgizmos.lib.client.graph;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Renders a fixed-size collaborator cursor with a name tag. */
public final class GraphCollaboratorCursor {
    private GraphCollaboratorCursor() {
    }

    public static void render(GuiGraphics graphics, Font font, String name, int x, int y, int color) {
        for (int row = -5; row <= 5; row++) {
            // Each row is filled as a horizontal span of half-width floor(sqrt(r² − row²)). For
            // example, row 3 gives an outer half-width of 4 and an inner half-width of
            // floor(sqrt(7)) = 2.
            int outer = (int) Math.floor(Math.sqrt(25 - row * row));
            graphics.fill(x - outer, y + row, x + outer + 1, y + row + 1, 0xFF101820);

            if (Math.abs(row) <= 4) {
                int inner = (int) Math.floor(Math.sqrt(16 - row * row));
                graphics.fill(x - inner, y + row, x + inner + 1, y + row + 1, 0xFF000000 | color);
            }
        }
        // The tag is 12 pixels tall, four pixels of padding wider than the text on each side, with
        // a 2-pixel coloured stripe on its left edge.
        int width = font.width(name) + 8;
        graphics.fill(x + 9, y + 6, x + 9 + width, y + 18, 0xDD101820);
        graphics.fill(x + 9, y + 6, x + 11, y + 18, 0xFF000000 | color);
        graphics.drawString(font, name, x + 14, y + 8, 0xFF000000 | color, false);
    }
}
