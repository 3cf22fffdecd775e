/*
 * Lays out a one-row media titlebar, with a track title on the left and three equal buttons on the
 * right, then draws it and maps clicks to actions. Drawing and hit testing both read the same
 * Layout.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MediaTitlebar {
    private MediaTitlebar() {}

    public record Layout(TabletLayout.Rect track, TabletLayout.Rect previous, TabletLayout.Rect pause, TabletLayout.Rect next) {
        /**
         * Buttons are tested before the track, so a point on a control wins; a point outside all
         * four returns an empty string.
         */
        public String action(double x, double y) {
            if (this.previous.contains(x, y)) return "previous";
            if (this.pause.contains(x, y)) return "pause";
            if (this.next.contains(x, y)) return "next";
            return this.track.contains(x, y) ? "open" : "";
        }
    }

    public static Layout layout(int x, int y, int width, int height) {
        // Each button is two pixels wider than the bar is tall, and at least 8 wide; height 10
        // gives 12.
        int button = Math.max(8, height + 2);
        // Width 100 puts the controls at x+64, leaving the track 60 wide after a 4-pixel gap.
        int controls = x + Math.max(0, width - button * 3);
        return new Layout(new TabletLayout.Rect(x, y, Math.max(0, controls - x - 4), height), new TabletLayout.Rect(controls, y, button, height), new TabletLayout.Rect(controls + button, y, button, height), new TabletLayout.Rect(controls + button * 2, y, button, height));
    }

    public static void draw(GuiGraphics graphics, Font font, Layout layout, Component title, boolean playing) {
        text(graphics, font, layout.track, title, false, 0xFFFFD581);
        text(graphics, font, layout.previous, Component.literal("<"), true, 0xFFF3F7FC);
        text(graphics, font, layout.pause, Component.literal(playing ? "||" : ">"), true, 0xFFF3F7FC);
        text(graphics, font, layout.next, Component.literal(">"), true, 0xFFF3F7FC);
    }

    private static void text(GuiGraphics graphics, Font font, TabletLayout.Rect bounds, Component text, boolean centered, int color) {
        GuiControlPreviews.drawFittedText(graphics, font, text, bounds.left(), bounds.top(), bounds.width(), bounds.height(), 1.0f, color, centered);
    }
}
