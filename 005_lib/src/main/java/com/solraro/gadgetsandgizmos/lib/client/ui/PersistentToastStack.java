/*
 * Draws a column of centred text rows upward from a bottom edge, each on a caller-drawn background
 * and shrunk when its text is too wide, and returns the height used.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws a stack of fixed-height toast rows with caller-supplied backgrounds. */
public final class PersistentToastStack {
    private PersistentToastStack() {}

    /** Draws the background of one toast row. */
    @FunctionalInterface
    public interface Background {
        /** Draws the background of a toast at the given position and width. */
        void draw(GuiGraphics graphics, int x, int y, int width);
    }

    /**
     * Draws rows centered between {@code left} and {@code right}, stacking upward from {@code bottom};
     * returns the total height used.
     */
    public static int draw(GuiGraphics graphics, Font font, List<String> messages, int left, int right,
            int bottom, int rowHeight, int gap, int color, Background background) {
        int offset = 0;
        // Keeps 8 pixels clear on each side, never less than 1 wide.
        int maxWidth = Math.max(1, right - left - 16);
        for (String message : messages) {
            // Text width plus 24 of padding, clamped to 64..maxWidth; between 0 and 400, text 100
            // wide gives a 124-wide row at x 138.
            int width = Math.min(maxWidth, Math.max(64, font.width(message) + 24));
            int x = left + (right - left - width) / 2;
            int y = bottom - rowHeight - offset;
            background.draw(graphics, x, y, width);
            // Shrinks only overwide text: 500-wide text in a 184-wide row scales to 160 / 500 =
            // 0.32.
            float textScale = Math.min(1.0F, Math.max(1.0F, width - 24.0F) / Math.max(1, font.width(message)));
            graphics.pose().pushPose();
            graphics.pose().translate(x + width / 2.0F, y + (rowHeight - 8.0F * textScale) / 2.0F, 0.0F);
            graphics.pose().scale(textScale, textScale, 1.0F);
            graphics.drawString(
                    font,
                    message,
                    -font.width(message) / 2,
                    0,
                    color,
                    false);
            graphics.pose().popPose();
            // The result includes a trailing gap: n rows give n times (rowHeight + gap), and an
            // empty list gives 0.
            offset += rowHeight + gap;
        }
        return offset;
    }
}
