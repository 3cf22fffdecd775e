/*
 * Static drawing helpers that give tutorial screens one look: panel draws a bordered box, button
 * builds a Button whose rendering reuses panel, and outline frames a highlight.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Control styling and panels for tutorial screens. */
public final class TutorialTheme {
    /**
     * Colours are ARGB ints, the form GuiGraphics.fill and drawCenteredString take.
     */
    public static final int BACKGROUND = 0xFF0D1215;
    public static final int PANEL = 0xFF11181B;
    public static final int RAISED = 0xFF202A2F;
    public static final int BORDER = 0xFF59666B;
    public static final int TEXT = 0xFFE8E0CD;
    public static final int MUTED = 0xFFC7C0B2;
    public static final int ACCENT = 0xFFC6873F;

    private TutorialTheme() {}

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The border fill covers the whole box, and the panel fill then paints over all but a
        // one-pixel edge.
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
    }

    public static Button button(Font font, String label, int x, int y, int w,
                                Runnable action) {
        // Height is fixed at 20, and narration passes the default text through unchanged.
        return new Button(
                x, y, w, 20, Component.literal(label), b -> action.run(), textSupplier -> textSupplier.get()
        ) {
            @Override
            public void renderWidget(GuiGraphics g, int mx, int my,
                                     float particleTick) {
                panel(g, getX(), getY(), getWidth(), getHeight());
                if (isHoveredOrFocused()) {
                    g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY()
                            + getHeight() - 1, RAISED);
                }
                // The label is drawn 6 pixels below the top, and an inactive button uses the
                // border colour for it.
                g.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                        getY() + 6, active ? TEXT : BORDER);
            }
        };
    }

    /** Draws a two-pixel accent outline around the given box. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h) {
        // Each side is a 2-pixel strip across the full span, so corners are painted twice.
        g.fill(x, y, x + w, y + 2, ACCENT);
        g.fill(x, y + h - 2, x + w, y + h, ACCENT);
        g.fill(x, y, x + 2, y + h, ACCENT);
        g.fill(x + w - 2, y, x + w, y + h, ACCENT);
    }
}
