/*
 * Places up to two 20 px square help buttons at fixed slots along a viewport's bottom-left edge.
 * It draws them with hand-made glyphs and tooltips, hit-tests clicks on them, and reports the
 * toolbar strip left to their right. All three operations use the same bounds, so drawing,
 * clicking and the remaining strip always agree. The documentation button can be left out, and
 * viewports narrower than 52 px get no buttons at all.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Small shortcut and documentation buttons in the bottom-left corner of a viewport. */
public final class ViewportHelpButtons {
    public enum Action { SHORTCUTS, DOCUMENTATION }
    private ViewportHelpButtons() {}

    /**
     * This overload assumes the documentation button is present.
     */
    public static Action hit(int left, int right, int bottom, double mouseX, double mouseY) {
        return hit(left, right, bottom, mouseX, mouseY, true);
    }
    /**
     * Returns null when no button is hit. A click on the documentation slot also returns null when
     * that button is hidden.
     */
    public static Action hit(int left, int right, int bottom, double mouseX, double mouseY, boolean documentation) {
        for (Action action : Action.values()) {
            if ((action != Action.DOCUMENTATION || documentation)
                    && bounds(left, right, bottom, action).contains(mouseX, mouseY)) return action;
        }
        return null;
    }

    public static void render(GuiGraphics graphics, Font font, int left, int right, int bottom, int mouseX, int mouseY,
                              HelpModalStyle style, Component shortcuts, Component documentation) {
        render(graphics, font, left, right, bottom, mouseX, mouseY, style, shortcuts, documentation, true);
    }

    public static void render(GuiGraphics graphics, Font font, int left, int right, int bottom, int mouseX, int mouseY,
                              HelpModalStyle style, Component shortcuts, Component documentation, boolean documentationAvailable) {
        for (Action action : Action.values()) {
            if (action == Action.DOCUMENTATION && !documentationAvailable) continue;
            HelpModalFrame.Rect bounds = bounds(left, right, bottom, action);
            // A zero width means the viewport is too narrow, so nothing is drawn.
            if (bounds.width() <= 0) continue;
            boolean hover = bounds.contains(mouseX, mouseY);
            graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), hover ? style.border() : style.panel());
            graphics.renderOutline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), style.border());
            // The glyph is inset 3 px from the left and 5 px from the top of the button.
            int x = bounds.x() + 3, y = bounds.y() + 5, color = hover ? style.accent() : style.text();
            if (action == Action.SHORTCUTS) {
                // Keyboard glyph: two rows of keys plus a spacebar.
                graphics.renderOutline(x, y, 14, 10, color);
                // Two rows of four 1 px keys, 3 px apart.
                for (int row = 0; row < 2; row++) for (int cell = 0; cell < 4; cell++)
                    graphics.fill(x + 2 + cell * 3, y + 2 + row * 3, x + 3 + cell * 3, y + 3 + row * 3, color);
                graphics.fill(x + 4, y + 7, x + 10, y + 8, color);
            }
            else {
                // Open-book glyph: spine with text lines on both pages.
                graphics.renderOutline(x, y - 1, 14, 12, color); graphics.fill(x + 6, y, x + 7, y + 10, color);
                for (int row = 0; row < 3; row++) { graphics.fill(x + 2, y + 1 + row * 3, x + 5, y + 2 + row * 3, color);
                    graphics.fill(x + 9, y + 1 + row * 3, x + 12, y + 2 + row * 3, color); }
            }
            // The tooltip is drawn right after its own button inside the loop.
            if (hover) graphics.renderTooltip(font, action == Action.SHORTCUTS ? shortcuts : documentation, mouseX, mouseY);
        }
    }

    /** Returns the remaining bottom toolbar strip after reserving space for the help buttons. */
    public static ScriptEditorWorkspace.Rect contentBounds(int left, int right, int bottom, boolean documentation) {
        // Measured from the last visible button, which is the documentation one when it is shown.
        HelpModalFrame.Rect last = bounds(left, right, bottom, documentation ? Action.DOCUMENTATION : Action.SHORTCUTS);
        // With left 0, the strip starts at 60 when documentation is shown (button ends at 52) and
        // at 36 without it (button ends at 28). With no buttons it starts at left.
        int x = last.width() > 0 ? last.right() + 8 : left;
        // The width never goes below 0 and keeps a 4 px right margin; the strip shares the
        // buttons' row.
        return new ScriptEditorWorkspace.Rect(x, bottom - 28, Math.max(0, right - x - 4), 20);
    }

    private static HelpModalFrame.Rect bounds(int left, int right, int bottom, Action action) {
        // Below 52 px there is no room for the buttons, so an empty rect at the bottom-left is
        // returned.
        if (right - left < 52) return new HelpModalFrame.Rect(left, bottom, 0, 0);
        // The slot comes from the enum order: shortcuts at left+8 and documentation at left+32,
        // both 28 px above the bottom.
        return new HelpModalFrame.Rect(left + 8 + action.ordinal() * 24, bottom - 28, 20, 20);
    }
}
