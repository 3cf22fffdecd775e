/*
 * Draws themed HUD widgets (panels, buttons, toggles, sliders, and bar or radial progress
 * indicators) as flat coloured quads sent through a pluggable Canvas. Each public widget method
 * first resolves a Palette into a PaintPalette by asking the canvas for named colour overrides. It
 * then builds shapes from a few primitives: surface for the styled backgrounds; rounded and
 * gradient, which approximate rounded corners with horizontal scanline strips; and arc, rect and
 * line. The int depth passed to every primitive is a layer index, so later detail layers get
 * higher numbers and sit above the base surfaces. Most widget methods return the Rect left over
 * for the caller's label or content.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.color.ColorPaint;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class HudControlRenderer {
    private HudControlRenderer() {}

    /**
     * Output target for every shape: quad receives four corners in order plus a colour and a layer
     * index, and paint may swap a palette colour for a named override.
     */
    @FunctionalInterface
    public interface Canvas {
        void quad(double x1, double y1, double x2, double y2,
                double x3, double y3, double x4, double y4, int color, int depth);

        /**
         * With no override, the palette's own int colour is passed through unchanged as a solid
         * paint.
         */
        default ColorPaint paint(String property, int fallback) {
            return ColorPaint.solid(fallback);
        }
    }

    public record Rect(double x, double y, double width, double height) {
        public double right() { return x + width; }

        public double bottom() { return y + height; }

        /**
         * The padding is clamped to between zero and half the shorter side, so the result never
         * has negative size: Rect(0,0,10,4).inset(3) uses an inset of 2 and yields Rect(2,2,6,0).
         * Negative padding becomes zero.
         */
        public Rect inset(final double padding) {
            final double inset = Math.max(0.0, Math.min(padding, Math.min(width, height) / 2.0));
            return new Rect(x + inset, y + inset, Math.max(0.0, width - inset * 2.0),
                    Math.max(0.0, height - inset * 2.0));
        }
    }

    public record Palette(int background, int accent, int gradient,
                          int track, int border, double borderWidth,
                          double radius, double scale) {
        /**
         * Used as the fallback palette: one-pixel border, corner radius 4, scale 1.
         */
        public static final Palette DEFAULT = new Palette(
                0xFF202B30, 0xFF59C58B, 0xFF62B6E8, 0xFF34454D, 0xFF52656D, 1, 4, 1);
    }

    /**
     * A palette whose colours have already been looked up through Canvas.paint. The widget methods
     * and primitives work with this resolved form.
     */
    private record PaintPalette(ColorPaint background, ColorPaint accent,
                                ColorPaint gradient, ColorPaint track,
                                ColorPaint border, double borderWidth,
                                double radius, double scale) {

        /**
         * Each of the five colours is requested by property name, with the Palette value as the
         * fallback. Geometry values are copied through without a lookup.
         */
        static PaintPalette of(final Canvas canvas, final Palette palette) {
            return new PaintPalette(canvas.paint("BackgroundColor", palette.background()),
                    canvas.paint("AccentColor", palette.accent()),
                    canvas.paint("GradientColor", palette.gradient()),
                    canvas.paint("TrackColor", palette.track()),
                    canvas.paint("BorderColor", palette.border()),
                    palette.borderWidth(), palette.radius(), palette.scale());
        }
    }

    public static void panel(final Canvas canvas, final Rect bounds, final Palette palette) {
        final PaintPalette resolved = PaintPalette.of(canvas, palette);
        panel(canvas, bounds, resolved.background(), resolved.border(),
                resolved.borderWidth(), resolved.radius());
    }

    /**
     * Each quad fetches the GUI buffer and reads the current top pose at draw time, so any pose
     * pushed on the GuiGraphics stack before a widget call applies to it. The layer maps to z as
     * layer × 0.001, so layer 20 sits at z 0.02.
     */
    public static Canvas gui(final GuiGraphics graphics) {
        return (x1, y1, x2, y2, x3, y3, x4, y4, color, layer) -> {
            final VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.gui());
            final Matrix4f pose = graphics.pose().last().pose();
            final float z = layer * 0.001F;
            vertices.addVertex(pose, (float) x1, (float) y1, z).setColor(color);
            vertices.addVertex(pose, (float) x2, (float) y2, z).setColor(color);
            vertices.addVertex(pose, (float) x3, (float) y3, z).setColor(color);
            vertices.addVertex(pose, (float) x4, (float) y4, z).setColor(color);
        };
    }

    /**
     * Suited to vertex formats that also need UV and light. Every vertex gets the fixed UV 0.5,0.5
     * and the same packed light, and z grows from depth by layerStep per layer.
     */
    public static Canvas textured(final VertexConsumer vertices, final Matrix4f pose,
            final float depth, final float layerStep, final int light) {
        return (x1, y1, x2, y2, x3, y3, x4, y4, color, layer) -> {
            final float z = depth + layer * layerStep;
            vertices.addVertex(pose, (float) x1, (float) y1, z).setColor(color)
                    .setUv(0.5F, 0.5F).setLight(light);
            vertices.addVertex(pose, (float) x2, (float) y2, z).setColor(color)
                    .setUv(0.5F, 0.5F).setLight(light);
            vertices.addVertex(pose, (float) x3, (float) y3, z).setColor(color)
                    .setUv(0.5F, 0.5F).setLight(light);
            vertices.addVertex(pose, (float) x4, (float) y4, z).setColor(color)
                    .setUv(0.5F, 0.5F).setLight(light);
        };
    }

    /**
     * Convenience overload that wraps both int colours as solid paints.
     */
    public static void panel(final Canvas canvas, final Rect bounds,
            final int background, final int border, final double borderWidth,
            final double radius) {
        panel(canvas, bounds, ColorPaint.solid(background), ColorPaint.solid(border),
                borderWidth, radius);
    }

    /**
     * Border width and radius are both clamped to half the shorter side. For example, with a 20×10
     * bounds, border 1 and radius 4, the maximum is 5. The outer shape is drawn with radius 4 at
     * layer 0, and the inner fill is 18×8 with radius 3 at layer 1.
     */
    public static void panel(final Canvas canvas, final Rect bounds,
            final ColorPaint background, final ColorPaint border,
            final double borderWidth, final double radius) {
        // This check must come first, because Math.clamp throws when its upper limit is below
        // zero. Valid bounds guarantee a positive maximum.
        if (!valid(bounds)) return;
        final double maximum = Math.min(bounds.width(), bounds.height()) / 2.0;
        final double border_ = Math.clamp(borderWidth, 0.0, maximum);
        final double rounding = Math.clamp(radius, 0.0, maximum);
        // With no border, only one shape is drawn, and it takes the background colour directly.
        rounded(canvas, bounds, rounding, border_ > 0 ? border : background, 0);
        if (border_ > 0) {
            // The inner radius shrinks by the border width so the inner curve stays parallel to
            // the outer one.
            rounded(canvas, bounds.inset(border_), Math.max(0, rounding - border_), background, 1);
        }
    }

    /**
     * Returns the content area inside the button, inset by min(8·scale, height/4). A 20-high
     * button at scale 1 is inset by 5. Invalid bounds are returned unchanged after the paint
     * lookups.
     */
    public static Rect button(final Canvas canvas, final Rect bounds,
            final Palette colors, final HudStyleCatalog.ControlStyle style,
            final boolean pressed, final boolean hovered) {
        final PaintPalette palette = PaintPalette.of(canvas, colors);
        if (!valid(bounds)) return bounds;
        // The glass style forces the radius to half the shorter side, which gives a pill shape.
        surface(canvas, bounds, style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS
                ? withRadius(palette, Math.min(bounds.width(), bounds.height()) / 2.0) : palette,
                style, pressed, hovered, 0);
        return bounds.inset(Math.min(8.0 * scale(palette), bounds.height() / 4.0));
    }

    /**
     * Lays the switch or checkbox against the right edge and returns the area to its left for a
     * label, with a 7·scale gap. Example at scale 1, bounds 100×24, switch: height = min(max(20,
     * 15.6), 22) = 20, width = 20 × 1.95 = 39, control x = 61 centred at y 2, returned width = 61
     * − 7 = 54.
     */
    public static Rect toggle(final Canvas canvas, final Rect bounds,
            final Palette colors, final HudStyleCatalog.ControlStyle style,
            final boolean state, final boolean hovered, final boolean checkbox) {
        final PaintPalette palette = PaintPalette.of(canvas, colors);
        if (!valid(bounds)) return bounds;
        final double s = scale(palette);
        double height = Math.max(0.0, Math.min(Math.max(bounds.height() - 4.0 * s,
                bounds.height() * 0.65), 22.0 * s));
        // Limits the height so the control's aspect ratio (1:1 for a checkbox, 1.95:1 for a
        // switch) still fits inside narrow bounds.
        height = Math.min(height, Math.min(bounds.height(),
                bounds.width() / (checkbox ? 1.0 : 1.95)));
        final double width = Math.min(bounds.width(), height * (checkbox ? 1.0 : 1.95));
        final Rect control = new Rect(bounds.right() - width,
                bounds.y() + (bounds.height() - height) / 2.0, width, height);
        // The outlined style keeps the background fill in both states. Other styles fill with the
        // accent when on and the track colour when off.
        final ColorPaint active = style == HudStyleCatalog.ControlStyle.MATERIAL_OUTLINED
                ? palette.background() : state ? palette.accent() : palette.track();
        final PaintPalette activePalette = new PaintPalette(active,
                palette.accent(), palette.gradient(), palette.track(), palette.border(),
                palette.borderWidth(), checkbox ? 3.0 * s : height / 2.0, s);
        surface(canvas, control, activePalette, style,
                state && style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET, hovered, 0);
        // Knob margin from the control edge. In the 20-high example it is min(5, max(2, 2.6)) =
        // 2.6.
        final double inset = Math.min(height / 4.0, Math.max(s * 2.0, height * 0.13));
        if (checkbox) {
            if (state) {
                // The tick is two strokes through fractional points of the control box, so it
                // scales with the control. Layer 20 keeps it above the surface layers.
                final double stroke = height * 0.12;
                line(canvas, control.x() + width * 0.23, control.y() + height * 0.52,
                        control.x() + width * 0.43, control.y() + height * 0.72, stroke,
                        0xFFF2FAFC, 20);
                line(canvas, control.x() + width * 0.43, control.y() + height * 0.72,
                        control.x() + width * 0.79, control.y() + height * 0.28, stroke,
                        0xFFF2FAFC, 20);
            }
        } else {
            // In the example the knob is 20 − 5.2 = 14.8 square. It sits at the left edge when off
            // and the right edge when on.
            final double knobSize = Math.max(0.0, height - inset * 2.0);
            final double knobX = state ? control.right() - inset - knobSize : control.x() + inset;
            final Rect knob = new Rect(knobX, control.y() + inset, knobSize, knobSize);
            if (style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_BEVELED
                    || style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS) {
                gradient(canvas, knob, knobSize / 2.0, 0xFFF5FAFC, 0xFF91A6B2, false, 18);
                // A smaller rounded highlight on top of the knob's vertical gradient gives the
                // skeuomorphic styles a domed look.
                rounded(canvas, knob.inset(knobSize * 0.28), knobSize / 4.0, 0x66FFFFFF, 19);
            } else {
                rounded(canvas, knob, knobSize / 2.0,
                        style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET
                                ? mix(palette.background(), 0xFFFFFFFF, 0.35) : ColorPaint.solid(0xFFF2FAFC), 18);
            }
        }
        return new Rect(bounds.x(), bounds.y(),
                Math.max(0, control.x() - bounds.x() - 7.0 * s), bounds.height());
    }

    /**
     * Draws a horizontal slider with the value clamped to 0..1. The thumb sets the end margins, so
     * at 0 and at 1 the thumb still lies inside bounds. Example at scale 1, bounds 200×20: thumb =
     * 14.4, margin = 10.2, track height = 3.6, track width = 179.6. A value of 0.5 puts the thumb
     * centre at x + 100.
     */
    public static void slider(final Canvas canvas, final Rect bounds,
            final Palette colors, final HudStyleCatalog.ControlStyle style,
            final double requestedValue, final boolean hovered) {
        final PaintPalette palette = PaintPalette.of(canvas, colors);
        if (!valid(bounds)) return;
        final double value = clamp(requestedValue);
        final double s = scale(palette);
        final double thumb = Math.min(bounds.width(),
                Math.min(bounds.height() * 0.72, 18.0 * s));
        final double margin = Math.min(bounds.width() / 2.0, thumb / 2.0 + 3.0 * s);
        final double trackHeight = Math.min(bounds.height(), Math.max(2.0 * s, thumb * 0.25));
        final Rect track = new Rect(bounds.x() + margin, bounds.y() + (bounds.height() - trackHeight) / 2.0,
                Math.max(0.0, bounds.width() - margin * 2.0), trackHeight);
        // The thumb centre and the filled part both follow the value along the inset track, not
        // along the full bounds.
        final double centerX = track.x() + value * track.width();
        final Rect filled = new Rect(track.x(), track.y(), track.width() * value, track.height());
        switch (style) {
            case MATERIAL_FILLED -> {
                rounded(canvas, track, track.height() / 2.0, palette.track(), 1);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 2);
                // The hover halo is capped by the margin and the height, so it does not spill past
                // the bounds at the track ends.
                final double halo = Math.min(Math.min(margin * 2.0, bounds.height()), thumb * 1.3);
                if (hovered) rounded(canvas, new Rect(centerX - halo / 2.0,
                        bounds.y() + (bounds.height() - halo) / 2.0, halo, halo), thumb, alpha(palette.accent(), 0.16), 3);
                rounded(canvas, new Rect(centerX - thumb / 2.0,
                        bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb), thumb / 2.0, palette.accent(), 4);
            }
            case MATERIAL_OUTLINED -> {
                rounded(canvas, track, track.height() / 2.0, palette.track(), 1);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 2);
                final Rect head = new Rect(centerX - thumb / 2.0,
                        bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb);
                rounded(canvas, head, thumb / 2.0, palette.accent(), 4);
                // Drawing a smaller background disc over the accent disc leaves an accent ring as
                // the thumb.
                rounded(canvas, head.inset(Math.min(thumb / 3.0, Math.max(1.0, 2.0 * s))),
                        thumb / 2.0, palette.background(), 5);
            }
            case NEUMORPHIC_RAISED, NEUMORPHIC_INSET -> {
                // Both neumorphic variants use the inset surface as the slider's recessed bed. The
                // track and fill start at layer 10, above the surface's layers 0 to 4.
                surface(canvas, bounds, palette, HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET,
                        false, hovered, 0);
                rounded(canvas, track, track.height() / 2.0, mix(palette.track(), 0xFF000000, 0.3), 10);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 11);
                final Rect head = new Rect(centerX - thumb / 2.0,
                        bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb);
                // A thumb-sized palette with half scale and radius thumb/2, so the thumb's surface
                // has a smaller shadow offset and round corners.
                final PaintPalette smallShadow = new PaintPalette(palette.background(), palette.accent(),
                        palette.gradient(), palette.track(), palette.border(), 1, thumb / 2, s * 0.5);
                surface(canvas, head, smallShadow, style, false, hovered, 12);
                rounded(canvas, head.inset(thumb * 0.35), thumb, palette.accent(), 30);
            }
            case SKEUOMORPHIC_BEVELED, SKEUOMORPHIC_GLASS -> {
                surface(canvas, bounds, style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS
                        ? withRadius(palette, Math.min(bounds.width(), bounds.height()) / 2) : palette,
                        style, false, hovered, 0);
                rounded(canvas, track, 2.0 * s, 0xEE0D151B, 10);
                gradient(canvas, filled, track.height() / 2, palette.accent(), palette.gradient(), true, 11);
                // Eleven ticks mark 0% to 100% in steps of ten, placed 2·scale below the track.
                // When the bounds leave too little room, the height goes non-positive and rect
                // skips the tick.
                for (int i = 0; i <= 10; i++) {
                    final double x = track.x() + track.width() * i / 10.0;
                    rect(canvas, new Rect(x, track.bottom() + 2.0 * s,
                            Math.min(s, track.width() / 20.0),
                            Math.min(2.0 * s, bounds.bottom() - track.bottom() - 2.0 * s)),
                            mix(palette.border(), 0xFFFFFFFF, 0.35), 12);
                }
                // The skeuomorphic thumb is narrower than tall (0.7 × thumb), with a vertical grip
                // line through its centre.
                final Rect head = new Rect(centerX - thumb * 0.35,
                        bounds.y() + (bounds.height() - thumb) / 2.0, thumb * 0.7, thumb);
                gradient(canvas, head, style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS
                        ? thumb / 2 : 2.0 * s, 0xFFF1F5F8, 0xFF758F9C, false, 20);
                line(canvas, centerX, head.y() + thumb * 0.25, centerX,
                        head.bottom() - thumb * 0.25, Math.max(1.0, s), 0xAA263943, 21);
            }
            // Any other style draws nothing.
            default -> { }
        }
    }

    /**
     * Draws a progress indicator and returns the area inside it for a label, inset by min(3·scale,
     * inner height/4). Radial styles are handed off before any bar geometry is worked out.
     */
    public static Rect progress(final Canvas canvas, final Rect bounds,
            final Palette colors, final HudStyleCatalog.ProgressStyle style,
            final double requestedValue) {
        final PaintPalette palette = PaintPalette.of(canvas, colors);
        if (!valid(bounds)) return bounds;
        final double value = clamp(requestedValue);
        final double s = scale(palette);
        if (style.radial()) return radialProgress(canvas, bounds, palette, style, value);
        // The flat styles have square corners. The rest use the palette radius, but at least
        // 6·scale and at most half the height.
        final double radius = switch (style) {
            case SOLID, GRADIENT, SEGMENTED, STRIPED -> 0.0;
            default -> Math.min(bounds.height() / 2.0, Math.max(palette.radius(), 6.0 * s));
        };
        if (style == HudStyleCatalog.ProgressStyle.NEUMORPHIC) {
            surface(canvas, bounds, palette, HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET, false, false, 0);
        } else {
            rounded(canvas, bounds, radius, style == HudStyleCatalog.ProgressStyle.MATERIAL_OUTLINED
                    ? palette.accent() : palette.track(), 0);
        }
        // Only the outlined and neumorphic styles get an inner track. Outlined shows the accent
        // background as a frame whose width is at least one scale unit. Neumorphic insets by up to
        // 4·scale.
        final double padding = style == HudStyleCatalog.ProgressStyle.MATERIAL_OUTLINED
                ? Math.max(s, palette.borderWidth())
                : style == HudStyleCatalog.ProgressStyle.NEUMORPHIC ? Math.min(bounds.height() / 4.0, 4.0 * s) : 0.0;
        final Rect inner = bounds.inset(padding);
        if (padding > 0) rounded(canvas, inner, Math.max(0.0, radius - padding), palette.track(), 10);
        final Rect fill = new Rect(inner.x(), inner.y(), inner.width() * value, inner.height());
        if (style == HudStyleCatalog.ProgressStyle.SEGMENTED) {
            final int segments = 12;
            // Twelve segments separated by gaps of at most 2·scale, and never more than a third of
            // the average slot.
            final double gap = Math.min(2.0 * s, inner.width() / (segments * 3));
            final double segmentWidth = (inner.width() - gap * (segments - 1)) / segments;
            for (int i = 0; i < segments; i++) {
                final Rect segment = new Rect(inner.x() + i * (segmentWidth + gap),
                        inner.y(), segmentWidth, inner.height());
                rect(canvas, segment, palette.background(), 10);
                // Each segment fills the fraction clamp(value × 12 − i). At value 0.55, value × 12
                // = 6.6, so segments 0 to 5 are full, segment 6 is 60% filled, and the rest are
                // empty.
                rect(canvas, new Rect(segment.x(), segment.y(),
                        segmentWidth * clamp(value * segments - i), segment.height()),
                        palette.accent(), 11);
            }
        } else if (style == HudStyleCatalog.ProgressStyle.GRADIENT
                || style == HudStyleCatalog.ProgressStyle.GRADIENT_ROUNDED) {
            // The end colour is mixed by the value itself, so a partly filled bar only reaches
            // part of the way to the gradient colour.
            gradient(canvas, fill, radius, palette.accent(),
                    mix(palette.accent(), palette.gradient(), value), true, 11);
        } else {
            rounded(canvas, fill, radius, palette.accent(), 11);
            if (style == HudStyleCatalog.ProgressStyle.STRIPED && valid(fill)) {
                final double stripe = Math.max(4.0, 12.0 * s);
                // About one row per pixel of height. Each row's stripe pattern shifts by one unit
                // relative to the row above.
                final int rows = Math.max(1, (int) Math.ceil(fill.height()));
                for (int row = 0; row < rows; row++) {
                    final double top = fill.y() + row * fill.height() / rows;
                    final double bottom = fill.y() + (row + 1) * fill.height() / rows;
                    // Shift each row to slant the stripes
                    final double phase = row % ((int) Math.ceil(stripe));
                    // Stripes repeat every stripe period, and each one covers 42% of it. The loop
                    // starts one period before the fill so the shifted first stripe is still
                    // drawn, and every piece is clipped to the fill. At scale 1 the period is 12,
                    // so the phase cycles from 0 to 11.
                    for (double x = fill.x() - stripe + phase; x < fill.right(); x += stripe) {
                        final double left = Math.max(fill.x(), x);
                        final double right = Math.min(fill.right(), x + stripe * 0.42);
                        rect(canvas, new Rect(left, top, right - left, bottom - top), alpha(0xFFFFFFFF, 0.20), 12);
                    }
                }
            }
        }
        return inner.inset(Math.min(3.0 * s, inner.height() / 4.0));
    }

    /**
     * A bar filled from the bottom up when vertical (the track, then the fill, mixed towards the
     * gradient colour by the value for the gradient styles); otherwise the horizontal progress.
     */
    public static Rect progress(final Canvas canvas, final Rect bounds,
            final Palette colors, final HudStyleCatalog.ProgressStyle style,
            final double requestedValue, final boolean vertical) {
        if (!vertical || style.radial()) return progress(canvas, bounds, colors, style, requestedValue);
        final PaintPalette palette = PaintPalette.of(canvas, colors);
        if (!valid(bounds)) return bounds;
        final double value = clamp(requestedValue);
        final double s = scale(palette);
        final double radius = switch (style) {
            case SOLID, GRADIENT, SEGMENTED, STRIPED -> 0.0;
            default -> Math.min(bounds.width() / 2.0, Math.max(palette.radius(), 6.0 * s));
        };
        rounded(canvas, bounds, radius, palette.track(), 0);
        final Rect fill = new Rect(bounds.x(), bounds.bottom() - bounds.height() * value,
                bounds.width(), bounds.height() * value);
        if (style == HudStyleCatalog.ProgressStyle.GRADIENT
                || style == HudStyleCatalog.ProgressStyle.GRADIENT_ROUNDED) {
            gradient(canvas, fill, radius, mix(palette.accent(), palette.gradient(), value),
                    palette.accent(), false, 11);
        } else {
            rounded(canvas, fill, radius, palette.accent(), 11);
        }
        return bounds.inset(Math.min(3.0 * s, bounds.width() / 4.0));
    }

    /**
     * A half circle may use the full inner height as its radius, while a full circle only gets
     * half of it. Example at scale 1, 64×64 full ring: inset 2, radius 30, thickness max(2, 5.7) =
     * 5.7.
     */
    private static Rect radialProgress(final Canvas canvas, final Rect bounds,
            final PaintPalette palette, final HudStyleCatalog.ProgressStyle style,
            final double value) {
        final double s = scale(palette);
        final boolean half = style.halfCircle();
        final double inset = Math.min(2.0 * s, Math.min(bounds.width(), bounds.height()) / 8.0);
        final double radius = Math.max(0.0, Math.min((bounds.width() - inset * 2.0) / 2.0,
                (bounds.height() - inset * 2.0) / (half ? 1.0 : 2.0)));
        final double centerX = bounds.x() + bounds.width() / 2.0;
        // Moves a half dial's centre down so the arc rising above it sits vertically centred in
        // the bounds.
        final double centerY = half ? bounds.y() + (bounds.height() + radius) / 2.0
                : bounds.y() + bounds.height() / 2.0;
        // PIE uses a thickness equal to the radius, so the inner radius is zero and the ring
        // becomes a filled wedge.
        final double thickness = style == HudStyleCatalog.ProgressStyle.PIE
                ? radius : Math.max(s * 2.0, radius * 0.19);
        final double outer = Math.min(radius, thickness);
        // With screen y pointing down, a full circle starts at the top and runs clockwise. A half
        // circle starts at the left and passes over the top to the right.
        final double start = half ? Math.PI : -Math.PI / 2.0;
        final double sweep = half ? Math.PI : Math.PI * 2.0;
        final boolean gradient = style == HudStyleCatalog.ProgressStyle.RADIAL_GRADIENT
                || style == HudStyleCatalog.ProgressStyle.HALF_GRADIENT;
        if (style == HudStyleCatalog.ProgressStyle.RADIAL_SEGMENTED) {
            final int segments = 24;
            for (int i = 0; i < segments; i++) {
                // Each of the 24 slots draws its segment over 76% of the slot, starting 12% in,
                // which leaves even gaps. Filling follows the same clamp(value × segments − i)
                // rule as the bar.
                final double segStart = start + sweep * (i + 0.12) / segments;
                final double segSweep = sweep * 0.76 / segments;
                arc(canvas, centerX, centerY, radius, outer, segStart, segSweep, palette.track(), palette.track(), 0);
                final double filled = clamp(value * segments - i);
                if (filled > 0) arc(canvas, centerX, centerY, radius, outer, segStart, segSweep * filled,
                        palette.accent(), palette.accent(), 1);
            }
        } else {
            arc(canvas, centerX, centerY, radius, outer, start, sweep,
                    palette.track(), palette.track(), 0);
            if (value > 0) arc(canvas, centerX, centerY, radius, outer, start, sweep * value,
                    palette.accent(), gradient
                            ? mix(palette.accent(), palette.gradient(), value) : palette.accent(), 1);
        }
        // For a half dial, returns a wide, short area just above the centre, inside the arc.
        if (half) return new Rect(centerX - radius * 0.65, centerY - radius * 0.38,
                radius * 1.3, radius * 0.34);
        // For a full dial, returns a centred square about the size of the radius, slightly larger
        // for a pie.
        final double innerSize = radius * (style == HudStyleCatalog.ProgressStyle.PIE ? 1.1 : 1.05);
        return new Rect(centerX - innerSize / 2.0, centerY - innerSize / 2.0,
                innerSize, innerSize);
    }

    /**
     * Draws a styled background on layers depth to depth+4. This is why callers put their own
     * details at layer 10 or higher. The radius is at least 4·scale and never more than half the
     * shorter side. Hovering blends 8% towards white, and pressing blends a further 20% towards
     * black.
     */
    private static void surface(final Canvas canvas, final Rect bounds, final PaintPalette palette,
            final HudStyleCatalog.ControlStyle style, final boolean pressed,
            final boolean hovered, final int depth) {
        final double s = scale(palette);
        final double radius = Math.min(Math.min(bounds.width(), bounds.height()) / 2, Math.max(palette.radius(), 4.0 * s));
        ColorPaint color = hovered ? mix(palette.background(), 0xFFFFFFFF, 0.08) : palette.background();
        if (pressed) color = mix(color, 0xFF000000, 0.20);
        switch (style) {
            case MATERIAL_FILLED -> {
                // When pressed, the filled style shows the accent darkened, with a slightly
                // lighter inner layer one scale unit in.
                rounded(canvas, bounds, radius, pressed ? mix(palette.accent(), 0xFF000000, 0.18) : color, depth);
                final Rect inner = bounds.inset(Math.min(1.0 * s, bounds.height() / 6.0));
                rounded(canvas, inner, radius, pressed ? mix(palette.accent(), 0xFF000000, 0.1) : color, depth + 1);
            }
            case MATERIAL_OUTLINED -> {
                // The outer shape is the outline, shown in the accent while hovered or pressed.
                // The fill is inset over it by at least one scale unit.
                rounded(canvas, bounds, radius, hovered || pressed ? palette.accent() : palette.border(), depth);
                rounded(canvas, bounds.inset(Math.max(s, palette.borderWidth())), radius,
                        pressed ? mix(color, palette.accent(), 0.12) : color, depth + 1);
            }
            case NEUMORPHIC_RAISED, NEUMORPHIC_INSET -> {
                final boolean inset = style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET || pressed;
                final double distance = Math.min(4.0 * s, Math.min(bounds.width(), bounds.height()) / 5.0);
                rounded(canvas, bounds, radius, mix(color, 0xFFFFFFFF, inset ? 0.18 : 0.07), depth);
                // Three copies are shifted down-right by a third, two thirds and all of the shadow
                // distance, each darker than the last. This builds a soft offset shadow beneath
                // the face.
                for (int i = 0; i < 3; i++) {
                    final double offset = distance * (i + 1) / 3.0;
                    final Rect shadow = new Rect(bounds.x() + offset, bounds.y() + offset,
                            Math.max(0, bounds.width() - offset), Math.max(0, bounds.height() - offset));
                    rounded(canvas, shadow, radius, mix(color, 0xFF000000, 0.18 + i * 0.09), depth + i + 1);
                }
                // The face is a vertical gradient: darkened at the top when inset and lightened
                // when raised, fading to the base colour.
                gradient(canvas, bounds.inset(distance), Math.max(0, radius - distance),
                        mix(color, inset ? 0xFF000000 : 0xFFFFFFFF, inset ? 0.16 : 0.08), color, false, depth + 4);
            }
            case SKEUOMORPHIC_BEVELED -> {
                rounded(canvas, bounds, Math.min(radius, 3.0 * s), 0xFF0C141A, depth);
                gradient(canvas, bounds.inset(Math.min(s, bounds.height() / 6.0)), 2.0 * s,
                        mix(palette.border(), 0xFFFFFFFF, 0.7), mix(palette.border(), 0xFF000000, 0.48), false, depth + 1);
                gradient(canvas, bounds.inset(Math.min(3.0 * s, bounds.height() / 4.0)), s,
                        mix(color, 0xFFFFFFFF, pressed ? 0.02 : 0.22), mix(color, 0xFF000000, 0.24),
                        false, depth + 2);
                final double dot = Math.min(2.0 * s, Math.min(bounds.width(), bounds.height()) / 9.0);
                final double mortar = Math.min(2.0 * s, Math.min(bounds.width(), bounds.height()) / 5.0);
                // Two rivet dots sit in the top-left and top-right corners, a mortar distance in
                // from the edges.
                for (final double x : new double[]{bounds.x() + mortar, bounds.right() - mortar - dot}) {
                    rounded(canvas, new Rect(x, bounds.y() + mortar, dot, dot),
                            dot / 2.0, 0xFF26353F, depth + 3);
                }
            }
            case SKEUOMORPHIC_GLASS -> {
                rounded(canvas, bounds, radius, mix(palette.border(), 0xFFFFFFFF, 0.65), depth);
                final Rect glass = bounds.inset(Math.min(2.0 * s, bounds.height() / 5.0));
                final ColorPaint glassColor = pressed ? palette.accent()
                        : mix(color, palette.accent(), 0.42);
                gradient(canvas, glass, radius,
                        mix(glassColor, 0xFFFFFFFF, 0.25), mix(glassColor, 0xFF000000, 0.35), false, depth + 1);
                // The glare covers the top 40% of the glass, less one scale unit, inset by one
                // scale unit on each side.
                final Rect glare = new Rect(glass.x() + s, glass.y() + s,
                        Math.max(0, glass.width() - s * 2.0),
                        Math.max(0, glass.height() * 0.4 - s));
                gradient(canvas, glare, radius, alpha(0xFFFFFFFF, 0.45), alpha(0xFFFFFFFF, 0.04), false, depth + 2);
            }
            default -> { }
        }
    }

    /**
     * Builds the ring from trapezoid quads between the outer and inner radius. The step count is
     * about one per two units of arc length, clamped to 2..128: a full circle of radius 30 gives
     * ceil(94.2) = 95 steps. The colour blend moves along the sweep using each step's midpoint
     * fraction, so the first colour argument shows at the start and the second at the end.
     */
    private static void arc(final Canvas canvas, final double centerX, final double centerY,
            final double outerRadius, final double thickness, final double start,
            final double sweep, final ColorPaint outsideColor, final ColorPaint insideColor,
            final int depth) {
        if (outerRadius <= 0 || sweep <= 0) return;
        final int steps = Math.max(2, Math.min(128, (int) Math.ceil(sweep * Math.max(8.0, outerRadius) / 2.0)));
        // A thickness as large as the radius gives an inner radius of zero, so each quad narrows
        // to the centre.
        final double innerRadius = Math.max(0.0, outerRadius - thickness);
        for (int i = 0; i < steps; i++) {
            final double first = start + sweep * i / steps;
            final double second = start + sweep * (i + 1) / steps;
            HudWidgetPaint.quad(canvas,
                    centerX + Math.cos(first) * outerRadius, centerY + Math.sin(first) * outerRadius,
                    centerX + Math.cos(first) * innerRadius, centerY + Math.sin(first) * innerRadius,
                    centerX + Math.cos(second) * innerRadius, centerY + Math.sin(second) * innerRadius,
                    centerX + Math.cos(second) * outerRadius, centerY + Math.sin(second) * outerRadius,
                    mix(outsideColor, insideColor, (i + 0.5) / steps), depth);
        }
    }

    private static void gradient(final Canvas canvas, final Rect bounds,
            final double radius, final int start, final int end,
            final boolean horizontal, final int depth) {
        gradient(canvas, bounds, radius, ColorPaint.solid(start), ColorPaint.solid(end), horizontal, depth);
    }

    /**
     * Fills the shape in rows of about one pixel, capped at 256 rows, and in columns only when
     * horizontal, capped at 64. Each strip is clipped to the rounded outline and coloured by its
     * midpoint fraction, across columns or down rows.
     */
    private static void gradient(final Canvas canvas, final Rect bounds,
            final double radius, final ColorPaint start, final ColorPaint end,
            final boolean horizontal, final int depth) {
        if (!valid(bounds)) return;
        final int vertical = Math.max(1, Math.min(256, (int) Math.ceil(bounds.height())));
        final int horizontalSteps = horizontal
                ? Math.max(1, Math.min(64, (int) Math.ceil(bounds.width()))) : 1;
        final double corner = Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2);
        for (int row = 0; row < vertical; row++) {
            final double y1 = bounds.y() + bounds.height() * row / vertical;
            final double y2 = bounds.y() + bounds.height() * (row + 1) / vertical;
            final double inset = roundedInset((y1 + y2) / 2 - bounds.y(), bounds.height(), corner);
            for (int column = 0; column < horizontalSteps; column++) {
                // Columns are clipped to the row's corner inset. A column that lies wholly outside
                // the curve ends up with a non-positive width, and rect drops it.
                final double x1 = Math.max(bounds.x() + inset,
                        bounds.x() + bounds.width() * column / horizontalSteps);
                final double x2 = Math.min(bounds.right() - inset,
                        bounds.x() + bounds.width() * (column + 1) / horizontalSteps);
                rect(canvas, new Rect(x1, y1, x2 - x1, y2 - y1),
                        mix(start, end, horizontal ? (column + 0.5) / horizontalSteps : (row + 0.5) / vertical), depth);
            }
        }
    }

    private static void rounded(final Canvas canvas, final Rect bounds,
            final double radius, final int color, final int depth) {
        rounded(canvas, bounds, radius, ColorPaint.solid(color), depth);
    }

    /**
     * Approximates rounded corners with one strip per pixel row, up to 256. Taller shapes
     * therefore get coarser rows. A radius of zero or below falls back to a single quad.
     */
    private static void rounded(final Canvas canvas, final Rect bounds, final double radius,
            final ColorPaint color, final int depth) {
        if (!valid(bounds)) return;
        final double corner = Math.max(0.0, Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2));
        if (corner <= 0) {
            rect(canvas, bounds, color, depth);
            return;
        }
        final int scanlines = Math.max(1, Math.min(256, (int) Math.ceil(bounds.height())));
        for (int row = 0; row < scanlines; row++) {
            final double y1 = bounds.y() + bounds.height() * row / scanlines;
            final double y2 = bounds.y() + bounds.height() * (row + 1) / scanlines;
            // Uses the row's midpoint height, so the top and bottom rows are narrowed by the
            // amount at their centre.
            final double inset = roundedInset((y1 + y2) / 2 - bounds.y(), bounds.height(), corner);
            rect(canvas, new Rect(bounds.x() + inset, y1,
                    Math.max(0, bounds.width() - inset * 2), y2 - y1), color, depth);
        }
    }

    // Horizontal inset of a rounded corner at the given height within the shape
    private static double roundedInset(final double y, final double height, final double radius) {
        // The distance to the nearer top or bottom edge. Beyond the radius, the strip is full
        // width. Within it, the inset follows the circle: radius 4 at 0.5 from the edge gives 4 −
        // √(16 − 12.25) ≈ 2.06.
        final double edge = Math.min(y, height - y);
        if (edge >= radius) return 0;
        final double vertical = radius - edge;
        return radius - Math.sqrt(Math.max(0, radius * radius - vertical * vertical));
    }

    private static void rect(final Canvas canvas, final Rect bounds, final int color, final int depth) {
        rect(canvas, bounds, ColorPaint.solid(color), depth);
    }

    private static void rect(final Canvas canvas, final Rect bounds,
            final ColorPaint color, final int depth) {
        // Fully transparent solid colours are skipped
        if (!valid(bounds) || color instanceof ColorPaint.Solid solid && (solid.color() >>> 24) == 0) return;
        // The corners go top-left, bottom-left, bottom-right, top-right, the same winding that arc
        // and line use.
        HudWidgetPaint.quad(canvas, bounds.x(), bounds.y(), bounds.x(), bounds.bottom(),
                bounds.right(), bounds.bottom(), bounds.right(), bounds.y(), color, depth);
    }

    private static void line(final Canvas canvas, final double x1, final double y1,
            final double x2, final double y2, final double width, final int color, final int depth) {
        line(canvas, x1, y1, x2, y2, width, ColorPaint.solid(color), depth);
    }

    /**
     * Draws a segment as a quad. It offsets both ends by half the width along the unit
     * perpendicular (dy, −dx)/length. A zero-length segment has no direction and is skipped.
     */
    private static void line(final Canvas canvas, final double x1, final double y1,
            final double x2, final double y2, final double width,
            final ColorPaint color, final int depth) {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double length = Math.hypot(dx, dy);
        if (length <= 0) return;
        final double px = dy / length * width / 2;
        final double py = -dx / length * width / 2;
        HudWidgetPaint.quad(canvas, x1 + px, y1 + py, x1 - px, y1 - py,
                x2 - px, y2 - py, x2 + px, y2 + py, color, depth);
    }

    /**
     * Rejects null, NaN or infinite fields, and zero or negative size. Every primitive relies on
     * this check to skip shapes that have collapsed.
     */
    private static boolean valid(final Rect bounds) {
        return bounds != null && Double.isFinite(bounds.x()) && Double.isFinite(bounds.y())
                && Double.isFinite(bounds.width()) && Double.isFinite(bounds.height())
                && bounds.width() > 0 && bounds.height() > 0;
    }

    /**
     * A scale that is not finite falls back to 1. Others are floored at 0.05, so derived sizes
     * such as thumbs and gaps never reach zero or go negative.
     */
    private static double scale(final PaintPalette palette) {
        return Double.isFinite(palette.scale()) ? Math.max(0.05, palette.scale()) : 1.0;
    }

    private static PaintPalette withRadius(final PaintPalette palette, final double radius) {
        return new PaintPalette(palette.background(), palette.accent(), palette.gradient(),
                palette.track(), palette.border(), palette.borderWidth(), radius, palette.scale());
    }

    /**
     * Limits a value to 0..1, treating NaN and infinities as 0. It is used for widget values and
     * for per-segment fill fractions.
     */
    private static double clamp(final double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    /**
     * Builds a solid paint from the int colour and passes it to ColorPaint.alpha with the given
     * factor.
     */
    private static ColorPaint alpha(final int color, final double factor) {
        return ColorPaint.alpha(ColorPaint.solid(color), factor);
    }

    private static ColorPaint alpha(final ColorPaint colors, final double factor) {
        return ColorPaint.alpha(colors, factor);
    }

    /**
     * These overloads wrap any int colour as a solid paint, so palette paints and fixed colours
     * can be blended interchangeably.
     */
    private static ColorPaint mix(final int first, final int second, final double factor) {
        return ColorPaint.mix(ColorPaint.solid(first), ColorPaint.solid(second), factor);
    }

    private static ColorPaint mix(final ColorPaint first, final int second, final double factor) {
        return ColorPaint.mix(first, ColorPaint.solid(second), factor);
    }

    private static ColorPaint mix(final ColorPaint first, final ColorPaint second, final double factor) {
        return ColorPaint.mix(first, second, factor);
    }
}
