/*
 * Draws a HUD dropdown on a canvas: a panel chosen by style, then an accent-coloured triangle that
 * points up when open and down when closed. control returns the area left of the arrow for the
 * value text. Colours come from canvas.paint by name, with the palette value passed as the second
 * argument.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.color.ColorPaint;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;

public final class HudDropdownRenderer {
    private HudDropdownRenderer() {
    }

    /**
     * Zero-size bounds are returned unchanged and nothing is drawn.
     */
    public static HudControlRenderer.Rect control(
            HudControlRenderer.Canvas canvas,
            HudControlRenderer.Rect bounds,
            HudControlRenderer.Palette palette,
            HudStyleCatalog.DropdownStyle style,
            boolean open,
            boolean hovered
    ) {
        if (bounds.width() <= 0.0 || bounds.height() <= 0.0) {
            return bounds;
        }
        panel(canvas, bounds, palette, style, hovered);
        // The arrow half-width is the smallest of 5 * scale, a quarter of the height and an eighth
        // of the width. For bounds 100x20 at scale 1 that is 5, and arrowRight sits min(50, max(8,
        // 10)) = 10 left of the right edge, with center at y + 10.
        double arrow = Math.min(
                Math.min(5.0 * palette.scale(), bounds.height() / 4.0),
                bounds.width() / 8.0
        );
        double arrowRight = bounds.right()
                - Math.min(bounds.width() / 2.0, Math.max(8.0 * palette.scale(), bounds.height() / 2.0));
        double center = bounds.y() + bounds.height() / 2.0;
        ColorPaint accent = canvas.paint("AccentColor", palette.accent());
        // Each triangle is drawn as a quad whose fourth point repeats the first; when open the
        // apex sits above center at arrowRight, and when closed it sits below.
        if (open) {
            HudWidgetPaint.quad(
                    canvas,
                    arrowRight - arrow,
                    center + arrow / 2.0,
                    arrowRight + arrow,
                    center + arrow / 2.0,
                    arrowRight,
                    center - arrow / 2.0,
                    arrowRight - arrow,
                    center + arrow / 2.0,
                    accent,
                    30
            );
        } else {
            HudWidgetPaint.quad(
                    canvas,
                    arrowRight - arrow,
                    center - arrow / 2.0,
                    arrowRight,
                    center + arrow / 2.0,
                    arrowRight + arrow,
                    center - arrow / 2.0,
                    arrowRight - arrow,
                    center - arrow / 2.0,
                    accent,
                    30
            );
        }
        // In the example the inset is min(6, 5) = 5, so the returned width is 90 - 5 - 10 = 75,
        // clamped at 0 for tiny bounds.
        double inset = Math.min(6.0 * palette.scale(), bounds.height() / 4.0);
        return new HudControlRenderer.Rect(
                bounds.x() + inset,
                bounds.y(),
                Math.max(0.0, arrowRight - arrow - bounds.x() - inset * 2.0),
                bounds.height()
        );
    }

    /**
     * The NEUMORPHIC and MATERIAL styles delegate to an unpressed button style; every other style
     * draws a bordered panel, which GLASSMORPHIC makes 65% opaque and tops with a highlight strip.
     */
    public static void panel(
            HudControlRenderer.Canvas canvas,
            HudControlRenderer.Rect bounds,
            HudControlRenderer.Palette palette,
            HudStyleCatalog.DropdownStyle style,
            boolean hovered
    ) {
        if (style == HudStyleCatalog.DropdownStyle.NEUMORPHIC) {
            HudControlRenderer.button(
                    canvas,
                    bounds,
                    palette,
                    HudStyleCatalog.ControlStyle.NEUMORPHIC_RAISED,
                    false,
                    hovered
            );
            return;
        }
        if (style == HudStyleCatalog.DropdownStyle.MATERIAL) {
            HudControlRenderer.button(
                    canvas,
                    bounds,
                    palette,
                    HudStyleCatalog.ControlStyle.MATERIAL_FILLED,
                    false,
                    hovered
            );
            return;
        }
        ColorPaint background = canvas.paint("BackgroundColor", palette.background());
        if (style == HudStyleCatalog.DropdownStyle.GLASSMORPHIC) {
            background = ColorPaint.alpha(background, 0.65);
        }
        HudControlRenderer.panel(
                canvas,
                bounds,
                background,
                canvas.paint("BorderColor", palette.border()),
                palette.borderWidth(),
                palette.radius()
        );
        if (style == HudStyleCatalog.DropdownStyle.GLASSMORPHIC) {
            // The strip sits inside the border, is at most a third of the height or 7 * scale
            // tall, has no border, and has its corner radius reduced by the inset.
            double inset = Math.max(palette.borderWidth(), 1.0);
            double height = Math.min(bounds.height() / 3.0, 7.0 * palette.scale());
            // Highlight strip along the top edge, drawn a few layers above the panel.
            HudControlRenderer.panel(
                    (x1, y1, x2, y2, x3, y3, x4, y4, color, depth) -> canvas.quad(
                            x1, y1, x2, y2, x3, y3, x4, y4, color, depth + 4
                    ),
                    new HudControlRenderer.Rect(
                            bounds.x() + inset,
                            bounds.y() + inset,
                            Math.max(0.0, bounds.width() - inset * 2.0),
                            height
                    ),
                    0x22FFFFFF,
                    0,
                    0.0,
                    Math.max(0.0, palette.radius() - inset)
            );
        }
    }
}
