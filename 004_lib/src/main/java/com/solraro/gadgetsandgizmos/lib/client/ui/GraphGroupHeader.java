/*
 * Computes the header geometry of a graph group, scaled with the camera, and draws its title and
 * color button from that geometry. Callers run layout once per frame, then reuse the returned
 * Layout for both render and hit-testing, so clicks match exactly what was drawn.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/// Scale-aware typography and editor-control geometry for graph groups.
public final class GraphGroupHeader {
    private GraphGroupHeader() {
    }

    public static Layout layout(int groupX, int groupY, int groupWidth, double scale, int titleWidth) {
        // Zero, negative, NaN or infinite scales fall back to 1, so every size below stays finite.
        // Each size is kept at least 1 pixel.
        double renderScale = Double.isFinite(scale) && scale > 0 ? scale : 1;
        int height = Math.max(1, (int) Math.round(18 * renderScale));
        int inset = Math.max(1, (int) Math.round(5 * renderScale));
        // The button is never wider than the group. At scale 2 it is 28 pixels, with its right
        // edge 4 pixels in from the group's right edge.
        int buttonSize = Math.min(Math.max(1, groupWidth), Math.max(1, (int) Math.round(14 * renderScale)));
        int buttonX = groupX + groupWidth - buttonSize - Math.max(1, (int) Math.round(2 * renderScale));
        int headerTextLeft = groupX + inset;
        int titleGap = Math.max(1, (int) Math.round(3 * renderScale));
        int titleAvailable = Math.max(0, buttonX - headerTextLeft - titleGap);
        // The clickable title is at least 32 scaled pixels, or the scaled title text plus 4,
        // whichever is larger, but it never reaches past the gap before the button. Example: scale
        // 2 and titleWidth 20 give max(64, 48) = 64.
        int minimumTitleHit = Math.max((int) Math.round(32 * renderScale), (int) Math.ceil((titleWidth + 4) * renderScale));
        int titleHit = Math.min(titleAvailable, minimumTitleHit);
        return new Layout(headerTextLeft, groupY + inset, titleAvailable, titleHit, groupY, height,
                buttonX, groupY + Math.max(0, (height - buttonSize) / 2), buttonSize, (float) renderScale);
    }

    public static void render(GuiGraphics graphics, Font font, Layout layout, String title,
                              boolean editing, int mouseX, int mouseY) {
        if (!editing && layout.titleWidth() > 0) {
            // Dividing the on-screen width by the scale converts it back to unscaled font units
            // before the title is cut to fit.
            String visibleTitle = font.plainSubstrByWidth(title, (int) (layout.titleWidth() / layout.scale()));
            graphics.pose().pushPose();
            graphics.pose().translate(layout.titleX(), layout.titleY(), 0);
            graphics.pose().scale(layout.scale(), layout.scale(), 1);
            graphics.drawString(font, visibleTitle, 0, 0, 0xFFFFFFFF, false);
            graphics.pose().popPose();
        }
        // The color button is drawn even while the title is being edited. Only the static title
        // text is hidden then.
        ColorPickerModal.renderButton(graphics, layout.buttonX(), layout.buttonY(), layout.buttonSize(), layout.colorContains(mouseX, mouseY));
    }

    public record Layout(int titleX, int titleY, int titleWidth, int titleHitWidth,
                         int headerY, int headerHeight,
                         int buttonX, int buttonY, int buttonSize, float scale) {
        public boolean titleContains(double mouseX, double mouseY) {
            return mouseX >= titleX && mouseX < titleX + titleHitWidth
                    && mouseY >= headerY && mouseY < headerY + headerHeight;
        }

        public boolean colorContains(double mouseX, double mouseY) {
            return mouseX >= buttonX && mouseX < buttonX + buttonSize
                    && mouseY >= buttonY && mouseY < buttonY + buttonSize;
        }
    }
}
