/*
 * Static helpers that draw small GUI previews: text shrunk to fit a box, wrapped text scaled to
 * fit a box, a two-state switch, an item slot and a colour swatch. Most of them push a pose,
 * translate and scale it, draw in local unscaled units, then pop the pose in a finally block so
 * the matrix stack stays balanced even if drawing throws. drawFittedWrappedText relies on
 * fitWrappedText to choose both the lines and the scale before it draws anything.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class GuiControlPreviews {
    private GuiControlPreviews() {
    }

    public static void drawFittedText(
            GuiGraphics graphics,
            Font font,
            Component text,
            int x,
            int y,
            int width,
            int height,
            float maximumScale,
            int color,
            boolean centered
    ) {
        // A non-positive box or an unusable maximum scale draws nothing, which also keeps the
        // divisions below meaningful.
        if (width <= 0 || height <= 0
                || !Float.isFinite(maximumScale)
                || maximumScale <= 0.0F) {
            return;
        }
        int textWidth = font.width(text);
        // The scale is the smallest of the cap, the width ratio and the height ratio. For example,
        // text 100 wide in a 50x20 box with lineHeight 9 and cap 1.5 gives min(1.5, 0.5, 2.22) =
        // 0.5. Math.max(1, ...) avoids dividing by zero for empty text.
        float scale = Math.min(
                maximumScale,
                Math.min(width / (float) Math.max(1, textWidth), height / (float) Math.max(1, font.lineHeight))
        );
        graphics.pose().pushPose();
        try {
            // Centring uses the scaled text width; in the example, x + (50 - 100 * 0.5) / 2 = x.
            float left = centered ? x + (width - textWidth * scale) / 2.0F : x;
            float baseline = y + (height - font.lineHeight * scale) / 2.0F;
            // The z offset of 1 moves the text one unit forward from anything drawn at the
            // untranslated depth.
            graphics.pose().translate(left, baseline, 1.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, text, 0, 0, color, true);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Result of fitWrappedText; the lines are copied into an unmodifiable list, and an empty list
     * with scale 0 means nothing fit.
     */
    public record FittedText(List<FormattedCharSequence> lines, float scale) {
        public FittedText {
            lines = List.copyOf(lines);
        }
    }

    /**
     * Tries the maximum scale first and returns it at once if it fits; otherwise it bisects
     * between 0 and the maximum 19 more times, keeping the last scale that fit. If no scale fits,
     * the empty result with scale 0 is returned.
     */
    public static FittedText fitWrappedText(
            Font font,
            Component text,
            int width,
            int height,
            float maximumScale,
            int maximumLines
    ) {
        if (width <= 0 || height <= 0
                || maximumLines < 1
                || !Float.isFinite(maximumScale)
                || maximumScale <= 0.0F) {
            return new FittedText(List.of(), 0.0F);
        }
        float lower = 0.0F;
        float upper = maximumScale;
        FittedText fitted = new FittedText(List.of(), 0.0F);
        // Binary search for the largest scale at which the wrapped text still fits.
        for (int index = 0; index < 20; index++) {
            float scale = index == 0 ? upper : (lower + upper) / 2.0F;
            List<FormattedCharSequence> lines =
                    font.split(text, Math.max(1, (int) (width / scale)));
            // Fitting needs the line cap, the total scaled height and every scaled line width;
            // each line's width is checked rather than assumed from the wrap width.
            boolean fits = lines.size() <= maximumLines
                    && lines.size() * font.lineHeight * scale <= height
                    && lines.stream().allMatch(line -> font.width(line) * scale <= width);
            if (fits) {
                fitted = new FittedText(lines, scale);
                if (index == 0) {
                    break;
                }
                // A fit raises the lower bound and a miss lowers the upper, so fitted always holds
                // the largest fitting scale tried so far.
                lower = scale;
            } else {
                upper = scale;
            }
        }
        return fitted;
    }

    public static void drawFittedWrappedText(
            GuiGraphics graphics,
            Font font,
            Component text,
            int x,
            int y,
            int width,
            int height,
            float maximumScale,
            int maximumLines,
            int color,
            boolean centered
    ) {
        FittedText fitted =
                fitWrappedText(font, text, width, height, maximumScale, maximumLines);
        if (fitted.lines().isEmpty() || fitted.scale() <= 0.0F) {
            return;
        }
        graphics.pose().pushPose();
        try {
            // Vertically centres the whole block of lines; each line is then placed at index *
            // lineHeight in scaled space.
            float top = (height - fitted.lines().size() * font.lineHeight * fitted.scale()) / 2.0F;
            graphics.pose().translate(x, y + top, 1.0F);
            graphics.pose().scale(fitted.scale(), fitted.scale(), 1.0F);
            for (int index = 0; index < fitted.lines().size(); index++) {
                FormattedCharSequence line = fitted.lines().get(index);
                // width / scale is the box width in font units, so centring happens before scaling
                // and the result is truncated to whole units.
                float left = centered ? (width / fitted.scale() - font.width(line)) / 2.0F : 0.0F;
                graphics.drawString(
                        font,
                        line,
                        (int) left,
                        index * font.lineHeight,
                        color,
                        true
                );
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    public static void drawBooleanSwitch(
            GuiGraphics graphics,
            int right,
            int y,
            int rowHeight,
            boolean enabled,
            double scale
    ) {
        if (!Double.isFinite(scale) || scale <= 0.0) return;
        // Sizes follow the scale with minimums; at scale 1 the track is 20x10, placed 3 px left of
        // right, with a knob 6 wide.
        int width = Math.max(12, (int) Math.round(20.0 * scale));
        int height = Math.max(7, (int) Math.round(10.0 * scale));
        int x = right - width - Math.max(2, (int) Math.round(3.0 * scale));
        // Centred in the row, but never less than 2 px below y, so a short row lets the switch
        // extend past its bottom.
        int sliderY = y + Math.max(2, (rowHeight - height) / 2);
        int knob = Math.max(4, width / 3);
        graphics.fill(x, sliderY, x + width, sliderY + height,
                enabled ? 0xFF4C9E70 : 0xFF394952);

        // The knob is inset 2 px horizontally and 1 px vertically, sitting at the right end when
        // enabled and at the left end otherwise.
        int knobX = enabled ? x + width - knob - 2 : x + 2;
        graphics.fill(knobX, sliderY + 1, knobX + knob, sliderY + height - 1,
                enabled ? 0xFFCAF4D8 : 0xFFB7C3C7);
    }

    public static void drawItemSlot(
            GuiGraphics graphics,
            ItemStack stack,
            double x,
            double y,
            int color,
            boolean renderStack,
            double scale
    ) {
        if (!Double.isFinite(scale) || scale <= 0.0) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            // The 18x18 background keeps the RGB of color with a fixed alpha of 0x55, while the
            // outline uses color unchanged.
            graphics.fill(0, 0, 18, 18, 0x55000000 | (color & 0x00FFFFFF));
            if (renderStack && stack != null && !stack.isEmpty()) {
                graphics.renderItem(stack, 1, 1);
            }
            // The outline is drawn after the item so it stays on top of it.
            graphics.renderOutline(0, 0, 18, 18, color);
        } finally {
            graphics.pose().popPose();
        }
    }

    public static void drawColorSwatch(
            GuiGraphics graphics,
            double x,
            double y,
            int color,
            double scale
    ) {
        if (!Double.isFinite(scale) || scale <= 0.0) return;
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x, y, 0.0);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            // A 14-wide frame spanning y 1 to 13, with the colour inset 2 units on each side.
            graphics.fill(0, 1, 14, 13, 0xFF1D242B);
            graphics.fill(2, 3, 12, 11, color);
        } finally {
            graphics.pose().popPose();
        }
    }
}
