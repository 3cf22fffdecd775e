/*
 * Validates nine texture regions as a grid whose columns share widths and whose rows share
 * heights, then draws them stretched over a target rectangle. draw sizes the left and top borders
 * with leadingSize. The right and bottom borders get their scaled size capped by what remains, and
 * the middle column and row take the rest, so the nine pieces tile the rectangle exactly.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

/// A three-by-three GUI texture layout whose edges and corners keep constant
/// logical size while the middle expands. Small targets scale the border instead
/// of clipping it asymmetrically.
public record GuiNineSlice(
        GuiTextureRegion topLeft,
        GuiTextureRegion top,
        GuiTextureRegion topRight,
        GuiTextureRegion left,
        GuiTextureRegion center,
        GuiTextureRegion right,
        GuiTextureRegion bottomLeft,
        GuiTextureRegion bottom,
        GuiTextureRegion bottomRight) {

    public GuiNineSlice {
        // Null checks run first, so the size comparison below never dereferences a null region.
        for (final var region : new GuiTextureRegion[] {
                topLeft, top, topRight,
                left, center, right,
                bottomLeft, bottom, bottomRight
        }) {
            Objects.requireNonNull(region, "region");
        }

        if (topLeft.width() != left.width() || left.width() != bottomLeft.width()
                || top.width() != center.width() || center.width() != bottom.width()
                || topRight.width() != right.width() || right.width() != bottomRight.width()
                || topLeft.height() != top.height() || top.height() != topRight.height()
                || left.height() != center.height() || center.height() != right.height()
                || bottomLeft.height() != bottom.height() || bottom.height() != bottomRight.height()) {
            throw new IllegalArgumentException("Nine-slice regions must share column widths and row heights");
        }
    }

    public void draw(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height) {

        draw(graphics, x, y, width, height, 1.0);
    }

    public void draw(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height,
            final double borderScale) {

        // An empty target draws nothing and returns before the scale is even validated.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (!Double.isFinite(borderScale) || borderScale <= 0.0) {
            throw new IllegalArgumentException("Nine-slice border scale must be finite and positive");
        }

        // Example: nominal borders 4 and 4, scale 1, width 6. They don't fit, so left is round(6 *
        // 4 / 8) = 3 and right is min(6 - 3, 4) = 3, which leaves a middle width of 0.
        final var left = leadingSize(width, topLeft.width(), topRight.width(), borderScale);
        // Capping by width - left, an integer, means the rounded result never exceeds it, so
        // middleWidth stays zero or more.
        final var right = (int) Math.round(Math.min(width - left, topRight.width() * borderScale));
        final var top = leadingSize(height, topLeft.height(), bottomLeft.height(), borderScale);
        final var bottom = (int) Math.round(Math.min(height - top, bottomLeft.height() * borderScale));
        final var middleWidth = width - left - right;
        final var middleHeight = height - top - bottom;
        final var column1Start = x + left;
        final var row1Start = y + top;
        final var column2Start = column1Start + middleWidth;
        final var row2Start = row1Start + middleHeight;

        // Rows are drawn top to bottom and each row left to right. Each piece gets its computed
        // size, so edges and center stretch while corners change only when borders are scaled or
        // shrunk.
        topLeft.draw(graphics, x, y, left, top);
        this.top.draw(graphics, column1Start, y, middleWidth, top);
        topRight.draw(graphics, column2Start, y, right, top);

        this.left.draw(graphics, x, row1Start, left, middleHeight);
        center.draw(graphics, column1Start, row1Start, middleWidth, middleHeight);
        this.right.draw(graphics, column2Start, row1Start, right, middleHeight);

        bottomLeft.draw(graphics, x, row2Start, left, bottom);
        this.bottom.draw(graphics, column1Start, row2Start, middleWidth, bottom);
        bottomRight.draw(graphics, column2Start, row2Start, right, bottom);
    }

    /// Size of the leading border: scaled nominal size when both borders fit,
    /// otherwise its proportional share of the available space.
    private static int leadingSize(
            final int available,
            final int firstNominal,
            final int secondNominal,
            final double borderScale) {

        // If both nominal sizes are zero, the scaled total 0 always fits any positive space, so
        // the division in the other branch is never reached.
        final var nominal = (double) firstNominal + secondNominal;
        return (int) Math.round(nominal * borderScale <= available
                ? firstNominal * borderScale
                : available * (double) firstNominal / nominal);
    }
}
