/*
 * Draws a pair of ALLOW/DENY radio buttons that end at a given right edge, and maps a click's x to
 * one of them. draw and selectsAllow must be given the same right value, because both split the
 * control at right - 52.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class AllowDenyControl {
    public static final int WIDTH = 104;
    private AllowDenyControl() {}

    public static void draw(GuiGraphics g, Font font, int right, int y, boolean allow) {
        radio(g, font, right - WIDTH, y, "ALLOW", allow, 0xFF79D99C);
        radio(g, font, right - 52, y, "DENY", !allow, 0xFFF08B88);
    }

    /**
     * Any x left of the DENY button counts as ALLOW, so checking the control's bounds is left to
     * the caller; e.g. with right 200, x 147 allows and x 148 denies.
     */
    public static boolean selectsAllow(double mouseX, int right) {
        return mouseX < right - 52;
    }

    /**
     * Builds a 7x7 ring from single-pixel fills and fills its 3x3 centre only when on, with the
     * label 10 pixels to the right.
     */
    private static void radio(GuiGraphics g, Font font, int x, int y, String label, boolean on, int color) {
        int c = on ? color : 0xFF91A9B8;
        g.fill(x + 2, y + 4, x + 5, y + 5, c); g.fill(x + 2, y + 10, x + 5, y + 11, c);
        g.fill(x, y + 6, x + 1, y + 9, c); g.fill(x + 6, y + 6, x + 7, y + 9, c);
        g.fill(x + 1, y + 5, x + 2, y + 6, c); g.fill(x + 5, y + 5, x + 6, y + 6, c);
        g.fill(x + 1, y + 9, x + 2, y + 10, c); g.fill(x + 5, y + 9, x + 6, y + 10, c);
        if (on) g.fill(x + 2, y + 6, x + 5, y + 9, color);
        g.drawString(font, label, x + 10, y + 5, on ? color : 0xFF91A9B8, false);
    }
}
