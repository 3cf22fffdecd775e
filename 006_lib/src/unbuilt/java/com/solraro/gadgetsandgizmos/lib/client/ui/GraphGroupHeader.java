/*
 * Computes and draws a scaled group header made of a title area on the left and a small square
 * button at the right edge. layout turns base sizes into pixel positions once. render draws from
 * that Layout. The Layout's hit tests let callers route mouse input with the same geometry.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class GraphGroupHeader {

    private GraphGroupHeader() {}

    /**
     * With scale 1, x 0, width 100 and title width 40, the height is 18 and padding 5. The 14-unit
     * button sits at x 84. The title starts at 5 with 76 available and a hit width of min(76,
     * max(32, 44)) = 44.
     */
    public static Layout layout(int x, int y, int width, double screenScale, int titleWidth) {
        // A non-finite or non-positive scale falls back to 1, and each derived size is clamped to
        // at least 1.
        double scale = Double.isFinite(screenScale) && screenScale > 0 ? screenScale : 1;
        int height = Math.max(1, (int)Math.round(18 * scale));
        int padding = Math.max(1, (int)Math.round(5 * scale));
        int buttonSize = Math.min(Math.max(1, width), Math.max(1, (int)Math.round(14 * scale)));
        int buttonX = x + width - buttonSize - Math.max(1, (int)Math.round(2 * scale));
        int titleX = x + padding;
        int availableTitle = Math.max(0, buttonX - titleX - Math.max(1, (int)Math.round(3 * scale)));
        int hitTitle = Math.min(availableTitle, Math.max((int)Math.round(32 * scale), (int)Math.ceil((titleWidth + 4) * scale)));
        return new Layout(titleX, y + padding, availableTitle, hitTitle, y, height,
                buttonX, y + Math.max(0, (height - buttonSize) / 2), buttonSize, (float)scale);
    }

    public static void render(GuiGraphics graphics, Font font, Layout layout, String title, boolean editing, int mouseX, int mouseY) {
        if(!editing && layout.titleWidth() > 0) {
            // The text is drawn in unscaled font units and then scaled, so truncation uses the
            // width divided by the scale.
            String render = font.plainSubstrByWidth(title, (int)(layout.titleWidth() / layout.scale()));
            graphics.pose().pushPose();
            graphics.pose().translate(layout.titleX(), layout.titleY(), 0);
            graphics.pose().scale(layout.scale(), layout.scale(), 1);
            graphics.drawString(font, render, 0, 0, 0xFFFFFFFF, false);
            graphics.pose().popPose();
        }
        graphics.pose().pushPose();
        graphics.pose().translate(layout.buttonX(), layout.buttonY(), 0);
        // The icon is drawn in a 14-unit box and scaled to the layout's button size.
        float buttonScale = layout.buttonSize() / 14F;
        graphics.pose().scale(buttonScale, buttonScale, 1);
        boolean hovered = layout.colorContains(mouseX, mouseY);
        graphics.fill(0, 0, 14, 14, hovered ? 0xAAFFFFFF : 0x66000000);
        int ink = hovered ? 0xFF17202B : 0xFFFFFFFF;
        graphics.fill(9, 2, 12, 5, ink);
        graphics.fill(7, 4, 11, 6, ink);
        for(int i = 0; i < 5; i++) {
            graphics.fill(7 - i, 6 + i, 8 - i, 7 + i, ink);
            graphics.fill(9 - i, 6 + i, 10 - i, 7 + i, ink);
        }
        graphics.fill(2, 11, 5, 12, ink);
        graphics.pose().popPose();
    }

    public record Layout(int titleX, int titleY, int titleWidth, int titleHitWidth, int headerY, int headerHeight,
            int buttonX, int buttonY, int buttonSize, float scale) {

        public boolean titleContains(double mouseX, double mouseY) {
            // A title hit spans the full header height but only the hit width, not the whole
            // available title width.
            return mouseX >= titleX && mouseX < titleX + titleHitWidth && mouseY >= headerY && mouseY < headerY + headerHeight;
        }

        public boolean colorContains(double mouseX, double mouseY) {
            return mouseX >= buttonX && mouseX < buttonX + buttonSize
                    && mouseY >= buttonY && mouseY < buttonY + buttonSize;
        }

    }

}
