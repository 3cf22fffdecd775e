/*
 * Holds the textures and two text colours that paint panels, inset fields, buttons and separators,
 * and cuts one texture region into the nine-slices those parts use. The static slice method builds
 * each GuiNineSlice before the record is made. Each render method draws its base texture first.
 * Field and button methods then lay a translucent fill over the interior to show hover, selection
 * or a disabled state. renderTextButton calls renderButton and then fits the label inside it, so a
 * caller uses one of the two per button.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public record PaintedGuiStyle(
        GuiNineSlice panel,
        GuiNineSlice field,
        GuiNineSlice button,
        GuiNineSlice selectedButton,
        GuiTextureRegion separator,
        int textColor,
        int mutedColor) {

    /**
     * Only the textures are checked for null; the two colours are plain ints and take any value.
     */
    public PaintedGuiStyle {
        panel = Objects.requireNonNull(panel, "panel");
        field = Objects.requireNonNull(field, "field");
        button = Objects.requireNonNull(button, "button");
        selectedButton = Objects.requireNonNull(selectedButton, "selectedButton");
        separator = Objects.requireNonNull(separator, "separator");
    }

    public static GuiNineSlice slice(
            GuiTextureRegion region, int left, int top, int right, int bottom) {
        // Every border must be at least one pixel, and the borders must leave at least one pixel
        // of centre on each axis. For a 32x16 region with borders 4,4,4,4 the columns are {4,24,4}
        // and the rows are {4,8,4}. Borders of 16 and 16 on that 32-wide region are rejected.
        if (left <= 0
                || top <= 0
                || right <= 0
                || bottom <= 0
                || left + right >= region.width()
                || top + bottom >= region.height()) {
            throw new IllegalArgumentException("Painted borders must leave a center region");
        }
        int[] columns = {left, region.width() - left - right, right};
        int[] rows = {top, region.height() - top - bottom, bottom};
        // Cells are stored row by row at index y * 3 + x, so 0 is top-left, 4 is the stretchable
        // centre and 8 is bottom-right, which is the order handed to GuiNineSlice.
        GuiTextureRegion[] cells = new GuiTextureRegion[9];
        int v = region.v();
        for (int y = 0; y < 3; y++) {
            // u restarts at the region's left edge for each row while v keeps growing, so each
            // cell begins where the previous column or row ended.
            int u = region.u();
            for (int x = 0; x < 3; x++) {
                cells[y * 3 + x] = new GuiTextureRegion(
                        region.texture(),
                        region.textureWidth(),
                        region.textureHeight(),
                        u,
                        v,
                        columns[x],
                        rows[y]);
                u += columns[x];
            }
            v += rows[y];
        }
        return new GuiNineSlice(
                cells[0],
                cells[1],
                cells[2],
                cells[3],
                cells[4],
                cells[5],
                cells[6],
                cells[7],
                cells[8]);
    }

    public void renderPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        panel.draw(graphics, x, y, width, height);
    }

    public void renderInset(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean hovered,
            boolean selected) {
        field.draw(graphics, x, y, width, height);
        // Both tints are inset 2 pixels so the field's painted border stays visible. The hover
        // tint is drawn after the selection tint, so the two stack when both apply.
        if (selected) {
            graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0x22E5BA64);
        }
        if (hovered) {
            graphics.fill(
                    x + 2, y + 2, x + width - 2, y + height - 2, 0x11_FF_FF_FF);
        }
    }

    public void renderButton(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean hovered,
            boolean enabled,
            boolean selected) {
        (selected ? selectedButton : button).draw(graphics, x, y, width, height);
        // A disabled button is darkened and never shows hover. Both overlays are inset 1 pixel to
        // keep the outline visible.
        if (!enabled) {
            graphics.fill(
                    x + 1,
                    y + 1,
                    x + width - 1,
                    y + height - 1,
                    0x66_00_00_00);
        } else if (hovered) {
            graphics.fill(
                    x + 1,
                    y + 1,
                    x + width - 1,
                    y + height - 1,
                    0x22_FF_FF_FF);
        }
    }

    public void renderTextButton(
            GuiGraphics graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            Component label,
            boolean hovered,
            boolean enabled,
            boolean selected) {
        // The label box is inset 3 pixels on each side and 1 at the top. Math.max keeps it at
        // least 1 pixel, so tiny buttons never pass a zero or negative size. Disabled buttons use
        // the muted colour.
        renderButton(graphics, x, y, width, height, hovered, enabled, selected);
        GuiControlPreviews.drawFittedText(
                graphics,
                font,
                label,
                x + 3,
                y + 1,
                Math.max(1, width - 6),
                Math.max(1, height - 2),
                1.0F,
                enabled ? textColor : mutedColor,
                true);
    }

    public void renderSeparator(GuiGraphics graphics, int x, int y, int width) {
        // Only the width stretches; the height is always the separator texture's own height.
        separator.draw(graphics, x, y, width, separator.height());
    }
}
