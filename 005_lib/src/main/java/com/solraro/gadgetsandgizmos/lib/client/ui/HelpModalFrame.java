/*
 * Lays out and draws a help modal in two modes. With no appearance it draws a flat palette panel
 * at fixed pixel sizes. With an appearance it scales a panel texture and maps texture-space
 * regions onto screen rectangles. bounds yields the panel rectangle, and close, region, text and
 * scrollbar all take that rectangle as input. render draws overlay, panel, title and close glyph
 * in that order. Callers should pass the same appearance to bounds, close and render so the close
 * hit target matches what is drawn.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class HelpModalFrame {
    private HelpModalFrame() {}

    /**
     * Returns a centered help-modal panel with a fixed screen margin.
     *
     * @param width screen width
     * @param height screen height
     * @param preferredWidth preferred panel width
     * @return centered panel bounds
     */
    static Rect bounds(int width, int height, int preferredWidth) {
        // Keeps an 8-pixel margin on each side and caps height at 520; on a 400x600 screen with
        // preferred width 300 the panel is 300x520 at (50, 40).
        int outerWidth = Math.max(1, Math.min(preferredWidth, width - 16));
        int outerHeight = Math.max(1, Math.min(520, height - 16));
        return new Rect((width - outerWidth) / 2, (height - outerHeight) / 2,
                outerWidth, outerHeight);
    }

    static Rect bounds(
            int width,
            int height,
            int preferredWidth,
            HelpModalAppearance appearance) {
        if (appearance == null) return bounds(width, height, preferredWidth);
        // In textured mode preferredWidth is ignored: the origin comes from the appearance
        // transform, and the size is the panel texture size times its scale, rounded and at least
        // 1.
        GuiCanvasTransform transform = appearance.transform(width, height);
        return new Rect(transform.x(), transform.y(),
                Math.max(1, Math.round(appearance.panel().width()
                        * transform.scale())),
                Math.max(1, Math.round(appearance.panel().height()
                        * transform.scale())));
    }

    /**
     * Draws a help-modal background texture scaled to the panel bounds.
     *
     * @param graphics destination graphics
     * @param background resolved texture region
     * @param bounds target panel bounds
     */
    static void texture(GuiGraphics graphics, GuiTextureRegion background, Rect bounds) {
        // The smaller ratio keeps the texture's aspect ratio and stays inside the bounds; 300x200
        // bounds over a 150x150 texture give scale 1.33, so a 200x200 image drawn from the
        // top-left.
        float scaleX = bounds.width() / (float) background.width();
        float scaleY = bounds.height() / (float) background.height();
        float scale = Math.min(scaleX, scaleY);
        // The push and pop in try/finally restore the pose even if drawing throws, so later GUI
        // drawing is not left scaled.
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(bounds.x(), bounds.y(), 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            background.draw(graphics, 0, 0);
        } finally {
            graphics.pose().popPose();
        }
    }

    static Rect region(
            Rect panel,
            HelpModalAppearance appearance,
            HelpModalAppearance.Region region) {
        // Uses the same min-ratio scale as texture, so regions line up with the drawn art; a
        // 200x100 panel over a 100x50 texture scales region (10,5,20,10) to an offset (20,10) and
        // size 40x20.
        float scale = Math.min(
                panel.width() / (float) appearance.panel().width(),
                panel.height() / (float) appearance.panel().height());
        return new Rect(panel.x() + Math.round(region.x() * scale),
                panel.y() + Math.round(region.y() * scale),
                Math.max(1, Math.round(region.width() * scale)),
                Math.max(1, Math.round(region.height() * scale)));
    }

    static void text(
            GuiGraphics graphics,
            Font font,
            Component text,
            Rect bounds,
            int color,
            boolean centered) {
        float scale = 1.0F;
        List<FormattedCharSequence> lines = font.split(text,
                Math.max(1, bounds.width()));
        // One extra pixel between lines; the fit test, vertical centering and line positions all
        // use this same height.
        int lineHeight = font.lineHeight + 1;
        // Shrink the text until it fits vertically, down to a minimum scale.
        while (scale > 0.35F
                && lines.size() * lineHeight * scale > bounds.height()) {
            // Each step lowers the scale by 0.05 and rewraps at width/scale, because smaller
            // glyphs fit more per line; at 0.35 the loop stops even if the text still overflows.
            scale = Math.max(0.35F, scale - 0.05F);
            lines = font.split(text, Math.max(1, (int)(bounds.width() / scale)));
        }
        graphics.pose().pushPose();
        try {
            // Centers the text block vertically; an overflowing block gets a negative offset and
            // spills past both edges. The z of 1 places it just in front of the panel.
            graphics.pose().translate(bounds.x(),
                    bounds.y() + (bounds.height() - lines.size() * lineHeight
                            * scale) / 2.0F, 1.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            for (int index = 0; index < lines.size(); index++) {
                FormattedCharSequence line = lines.get(index);
                // Centering is done in scaled units, since bounds.width()/scale is the local
                // width; lines wider than that clamp to 0 and start at the left.
                int x = centered ? Math.max(0, Math.round(
                        (bounds.width() / scale - font.width(line)) / 2.0F)) : 0;
                graphics.drawString(font, line, x, index * lineHeight,
                        color, false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Renders the shared full-screen overlay and panel.
     *
     * @param graphics GUI graphics
     * @param font active font
     * @param width screen width
     * @param height screen height
     * @param bounds centered panel bounds
     * @param title modal title
     * @param style palette
     * @param pointerX pointer x coordinate
     * @param pointerY pointer y coordinate
     */
    static void render(
            GuiGraphics graphics,
            Font font,
            int width,
            int height,
            Rect bounds,
            Component title,
            HelpModalStyle style,
            double pointerX,
            double pointerY) {
        render(graphics, font, width, height, bounds, title, style, pointerX,
                pointerY, null);
    }

    static void render(
            GuiGraphics graphics,
            Font font,
            int width,
            int height,
            Rect bounds,
            Component title,
            HelpModalStyle style,
            double pointerX,
            double pointerY,
            HelpModalAppearance appearance) {
        // A translucent black fill dims the whole screen behind the panel.
        graphics.fill(0, 0, width, height, 0xB0000000);
        UiRegions.mark(graphics, "", bounds.x(), bounds.y(),
                bounds.width(), bounds.height());
        // The close rectangle is derived from the same appearance so hover highlighting matches
        // the marked region.
        Rect close = close(bounds, appearance);
        UiRegions.mark(graphics, "close", close.x(), close.y(),
                close.width(), close.height());
        if (appearance == null) {
            graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    style.background());
            graphics.renderOutline(bounds.x(), bounds.y(), bounds.width(),
                    bounds.height(), style.border());
            // Header strip inside the 1-pixel border, spanning y+1 to y+27, which matches the
            // header height of 27 used below.
            graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1,
                    bounds.y() + 27, style.panel());
        } else {
            texture(graphics, appearance.panel(), bounds);
        }
        // In textured mode the header height is the appearance header height scaled through
        // region, so it follows the panel's scale.
        int headerHeight = appearance == null ? 27 : region(bounds, appearance,
                new HelpModalAppearance.Region(0, 0,
                        appearance.panel().width(),
                        appearance.headerHeight())).height();
        int titleY = appearance == null ? 10 : Math.max(1,
                (headerHeight - font.lineHeight) / 2);
        int titleColor = appearance == null ? style.text()
                : appearance.titleColor();
        int titleInset = appearance == null ? 10 : 5;
        // Title width leaves room for the close button; substrByWidth cuts the title to fit
        // instead of wrapping it.
        int titleWidth = appearance == null ? bounds.width() - 48
                : close.x() - bounds.x() - 14;
        // The final argument draws a shadow only in textured mode.
        graphics.drawString(font,
                Language.getInstance().getVisualOrder(font.substrByWidth(title,
                        Math.max(1, titleWidth))),
                bounds.x() + titleInset, bounds.y() + titleY,
                titleColor, appearance != null);
        // The hover highlight uses the border color on flat panels and translucent white on
        // textured ones.
        if (close.contains(pointerX, pointerY)) {
            graphics.fill(close.x(), close.y(), close.right(),
                    close.bottom(), appearance == null ? style.border()
                            : 0x33FFFFFF);
        }
        graphics.drawCenteredString(font, "×",
                close.x() + close.width() / 2,
                close.y() + Math.max(0, (close.height() - font.lineHeight) / 2),
                titleColor);
    }

    /**
     * Returns the modal close-button hit target.
     *
     * @param bounds modal panel bounds
     * @return close-button bounds
     */
    static Rect close(Rect bounds) {
        // A 20x20 target 5 pixels from the right edge and 4 from the top, so it sits inside the
        // 27-pixel flat header.
        return new Rect(bounds.right() - 25, bounds.y() + 4, 20, 20);
    }

    static Rect close(Rect bounds, HelpModalAppearance appearance) {
        if (appearance == null) return close(bounds);
        // A square one header-height minus 2, placed 1 pixel down and 2 pixels in from the right
        // in texture units, then scaled through region; a 16-pixel header gives a 14-pixel square
        // at x = panelWidth - 16.
        int buttonSize = Math.max(1, appearance.headerHeight() - 2);
        return region(bounds, appearance, new HelpModalAppearance.Region(
                appearance.panel().width() - buttonSize - 2, 1, buttonSize,
                buttonSize));
    }

    /**
     * Paints a thin vertical scroll indicator when the viewport can scroll.
     *
     * @param graphics destination graphics
     * @param viewport clipped viewport being indicated
     * @param scroll current scroll state
     * @param style palette
     */
    static void scrollbar(GuiGraphics graphics, Rect viewport, ListScrollState scroll,
            HelpModalStyle style) {
        // Nothing is drawn when the content fits and there is nothing to scroll.
        if (scroll.maximumOffset() <= 0) return;
        // The 3-pixel track is inset one pixel from the viewport's right edge.
        int right = viewport.right() - 1;
        graphics.fill(right - 3, viewport.y(), right, viewport.bottom(), style.panel());
        int thumbHeight = 16;
        // The thumb can travel the viewport height minus its own 16 pixels, so a fraction of 0
        // puts it at the top and 1 puts its bottom at the viewport bottom.
        int travel = viewport.height() - thumbHeight;
        int thumbY = viewport.y() + (int) Math.round(travel * scroll.fraction());
        graphics.fill(right - 3, thumbY, right, thumbY + thumbHeight, style.accent());
    }

    /**
     * Axis-aligned integer rectangle for modal geometry.
     *
     * @param x left edge
     * @param y top edge
     * @param width width
     * @param height height
     */
    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open test: the right and bottom edges are outside, so adjacent rectangles never
         * both claim a point.
         */
        boolean contains(double px, double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }
}
