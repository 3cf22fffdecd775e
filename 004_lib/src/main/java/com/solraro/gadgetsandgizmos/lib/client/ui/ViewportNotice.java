/*
 * Turns a list of messages into wrapped lines inside a width-capped box and then draws that box
 * with a left accent bar. layout is separate from render so callers can learn the size and
 * position the box before drawing; an empty layout makes render draw nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Wrapped, width-bounded notice box drawn over a viewport. */
public final class ViewportNotice {
    private ViewportNotice() {}

    public record Layout(List<FormattedCharSequence> lines, int width, int height) {
        /**
         * The lines are copied into an unmodifiable list, so later changes to the caller's list do
         * not affect the layout.
         */
        public Layout { lines = List.copyOf(lines); }
    }

    public static Layout layout(Font font, List<Component> messages, int maxWidth) {
        // If there are no messages, or 16 px or less of width, the result is an empty layout.
        if (messages.isEmpty() || maxWidth <= 16) return new Layout(List.of(), 0, 0);
        int content = messages.stream().mapToInt(font::width).max().orElse(0);
        // The box fits the widest message plus 16 px of padding, up to maxWidth. If the widest is
        // 100 and maxWidth is 80, the width is 80 and text wraps at 64.
        int width = Math.min(maxWidth, content + 16);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component message : messages) lines.addAll(font.split(message, Math.max(1, width - 16)));
        // Each line takes lineHeight+2 px, plus 10 px of padding; three 9 px lines give a height
        // of 43.
        return new Layout(lines, width, lines.size() * (font.lineHeight + 2) + 10);
    }

    public static void render(GuiGraphics graphics, Font font, Layout layout, int x, int y,
                              int background, int border, int text) {
        if (layout.lines().isEmpty()) return;
        graphics.fill(x, y, x + layout.width(), y + layout.height(), background);
        graphics.renderOutline(x, y, layout.width(), layout.height(), border);
        // A 3 px bar in the border colour along the left edge.
        graphics.fill(x, y, x + 3, y + layout.height(), border);
        for (int i = 0; i < layout.lines().size(); i++)
            graphics.drawString(font, layout.lines().get(i), x + 8,
                    y + 5 + i * (font.lineHeight + 2), text, false);
    }
}
