/*
 * Lays out and draws a dropdown box with a value area on the left and an arrow button on the
 * right, plus a case-insensitive option filter. layout computes every position from the box and
 * scale; drawContents uses it to paint the arrow background and divider, then draws the ellipsized
 * value and a "v" arrow, each in its own pushed and scaled pose.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.graph.render.GraphTextLayout;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class GuiDropdownControl {
    private GuiDropdownControl() {
    }

    /**
     * Keeps options whose lowercased text contains the trimmed, lowercased query, preserving
     * order. A null or blank query returns a copy of all options, and null or empty options return
     * an empty list.
     */
    public static List<String> filterOptions(List<String> options, String query) {
        if (options == null || options.isEmpty()) {
            return List.of();
        }
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return List.copyOf(options);
        }
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
    }

    public record Colors(int arrowBackground, int divider, int value, int arrow) {}

    public record Layout(
            int valueLeft,
            int valueRight,
            int arrowLeft,
            int arrowCenter,
            int textY
    ) {}

    /**
     * Example for x 0, width 100, height 20, scale 1: padding 3, arrow width min(97, 15) = 15,
     * arrowLeft 85, value area 3 to 82, arrowCenter 92, and textY y + 5, treating the scaled text
     * as 9 * scale tall.
     */
    public static Layout layout(int x, int y, int width, int height, double scale) {
        int padding = Math.max(1, (int) Math.round(3.0 * scale));
        int maximumArrowWidth = Math.max(1, width - padding);
        int desiredArrowWidth = Math.max(10, (int) Math.round(15.0 * scale));
        int arrowWidth = Math.min(maximumArrowWidth, desiredArrowWidth);
        int arrowLeft = x + width - arrowWidth;
        int valueLeft = x + padding;
        // On a narrow box valueRight is clamped to valueLeft, giving an empty value area rather
        // than a negative one.
        int valueRight = Math.max(valueLeft, arrowLeft - padding);
        int textY = y + Math.max(1, (height - (int) Math.round(9.0 * scale)) / 2);
        return new Layout(valueLeft, valueRight, arrowLeft, arrowLeft + arrowWidth / 2, textY);
    }

    public static void drawContents(
            GuiGraphics graphics,
            Font font,
            String value,
            int x,
            int y,
            int width,
            int height,
            double scale,
            Colors colors
    ) {
        drawContents(graphics, font, value, x, y, width, height, scale, colors, false);
    }

    public static void drawContents(
            GuiGraphics graphics,
            Font font,
            String value,
            int x,
            int y,
            int width,
            int height,
            double scale,
            Colors colors,
            boolean centeredValue
    ) {
        if (width < 2 || height < 3 || !Double.isFinite(scale) || scale <= 0.0) {
            return;
        }
        Layout layout = layout(x, y, width, height, scale);
        int arrowPadding = Math.max(1, (int) Math.round(scale));
        // The arrow background runs from arrowLeft to the right edge, inset by arrowPadding at the
        // top, bottom and right; the divider is then drawn over its left arrowPadding columns.
        graphics.fill(
                layout.arrowLeft(),
                y + arrowPadding,
                x + width - arrowPadding,
                y + height - arrowPadding,
                colors.arrowBackground()
        );
        graphics.fill(
                layout.arrowLeft(),
                y + arrowPadding,
                layout.arrowLeft() + arrowPadding,
                y + height - arrowPadding,
                colors.divider()
        );

        // The width budget is converted to font units, so a 79 px value area at scale 0.5 allows
        // 158 units before ellipsizing.
        String shownValue = GraphTextLayout.ellipsize(
                value == null ? "" : value,
                font::width,
                Math.max(0, (int) Math.floor((layout.valueRight() - layout.valueLeft()) / scale))
        );
        graphics.pose().pushPose();
        try {
            // By default the value is right-aligned against valueRight; the centred option splits
            // the leftover scaled width evenly.
            double valueX = centeredValue
                    ? layout.valueLeft() + (
                            layout.valueRight() - layout.valueLeft()
                                    - font.width(shownValue) * scale
                    ) / 2.0
                    : layout.valueRight() - font.width(shownValue) * scale;
            graphics.pose().translate(valueX, layout.textY(), 0.0);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            graphics.drawString(font, shownValue, 0, 0, colors.value(), false);
        } finally {
            graphics.pose().popPose();
        }

        graphics.pose().pushPose();
        try {
            graphics.pose().translate(layout.arrowCenter(), layout.textY(), 0.0F);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            // Shifting by half the glyph width before scaling centres the "v" on arrowCenter.
            graphics.drawString(font, "v", -font.width("v") / 2, 0, colors.arrow(), false);
        } finally {
            graphics.pose().popPose();
        }
    }
}
