/*
 * Draws HUD controls (buttons, toggles and checkboxes, sliders, and linear or radial progress
 * bars) entirely from flat-colored quads pushed into a Canvas, so the same layout code can feed a
 * GUI buffer or a textured, lit vertex consumer. Each public method validates its bounds, derives
 * sizes from the palette scale, and builds its look by stacking primitives: surface for the styled
 * backing, rounded and gradient for rounded fills built from strips, arc for ring segments and
 * line for strokes. All of these end in rect or a direct quad call. Layer numbers passed down
 * order overlapping pieces, and both adapters turn them into small depth offsets. Most public
 * methods return an inner rectangle where the caller can place a label or content.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Presentation-independent primitives for HUD controls. */
public final class HudControlRenderer {
    /**
     * Only static helpers live here, so no instance is ever created.
     */
    private HudControlRenderer() {}

    /** Abstract 2D vertex sink. {@code layer} is a small, backend-defined ordering step. */
    @FunctionalInterface
    public interface Canvas {
        /**
         * Receives four corners and one packed ARGB color for the whole quad. rect passes the
         * corners as top-left, bottom-left, bottom-right, top-right, and the adapters emit them in
         * the order received.
         */
        void quad(
                double x1,
                double y1,
                double x2,
                double y2,
                double x3,
                double y3,
                double x4,
                double y4,
                int argb,
                int layer);
    }

    /**
     * Axis-aligned rectangle whose y grows toward bottom(). Width and height may be zero, negative
     * or non-finite; the drawing helpers reject such rectangles through valid before emitting
     * anything.
     */
    public record Rect(double x, double y, double width, double height) {
        public double right() {
            return x + width;
        }

        public double bottom() {
            return y + height;
        }

        /**
         * Shrinks all four sides equally, clamping the inset between 0 and half the shorter side
         * so the result never turns inside out. For example, a 10x4 rect inset by 3 clamps to 2
         * and becomes a 6x0 rect at (x+2, y+2). A negative inset is clamped to 0 rather than
         * enlarging the rect.
         */
        public Rect inset(double inset) {
            double clamped = Math.max(0.0, Math.min(inset, Math.min(width, height) / 2.0));
            return new Rect(
                    x + clamped, y + clamped, Math.max(0.0, width - clamped * 2.0), Math.max(0.0, height - clamped * 2.0));
        }
    }

    /** Colors are packed ARGB values. */
    public record Palette(
            int background,
            int accent,
            int gradient,
            int track,
            int border,
            double borderWidth,
            double radius,
            double scale) {
        /**
         * All five colors have an alpha byte of FF; border width is 1, corner radius 4 and scale
         * 1.
         */
        public static final Palette DEFAULT =
                new Palette(0xFF202B30, 0xFF59C58B, 0xFF62B6E8, 0xFF34454D, 0xFF52656D, 1.0, 4.0, 1.0);
    }

    /** GUI adapter for {@link GuiGraphics}. */
    public static Canvas gui(GuiGraphics graphics) {
        // Each quad fetches the gui render type buffer from the graphics buffer source and
        // transforms its corners by the current top pose, so any translation or scale the caller
        // has pushed applies.
        return (x1, y1, x2, y2, x3, y3, x4, y4, argb, layer) -> {
            VertexConsumer consumer = graphics.bufferSource().getBuffer(RenderType.gui());
            Matrix4f pose = graphics.pose().last().pose();
            // Layer becomes a tiny z offset, e.g. layer 20 gives z 0.02, so higher layers sit
            // slightly in front of lower ones.
            float z = layer * 0.001f;
            // The single quad color is written on every corner, so the quad has no per-vertex
            // shading.
            consumer.addVertex(pose, (float) x1, (float) y1, z).setColor(argb);
            consumer.addVertex(pose, (float) x2, (float) y2, z).setColor(argb);
            consumer.addVertex(pose, (float) x3, (float) y3, z).setColor(argb);
            consumer.addVertex(pose, (float) x4, (float) y4, z).setColor(argb);
        };
    }

    /** Adapter for a textured vertex consumer, using a fixed UV and the given packed light. */
    public static Canvas textured(VertexConsumer consumer, Matrix4f pose, float baseZ, float zStep, int packedLight) {
        return (x1, y1, x2, y2, x3, y3, x4, y4, argb, layer) -> {
            // Depth starts at baseZ and moves by zStep per layer, e.g. baseZ 0, zStep 0.01 and
            // layer 30 give z 0.3; the caller chooses the sign of zStep.
            float z = baseZ + layer * zStep;
            // Every vertex uses the same fixed UV at the texture's middle and the same packed
            // light, so the quad varies only by its argb color.
            consumer.addVertex(pose, (float) x1, (float) y1, z)
                    .setColor(argb)
                    .setUv(0.5F, 0.5F)
                    .setLight(packedLight);
            consumer.addVertex(pose, (float) x2, (float) y2, z)
                    .setColor(argb)
                    .setUv(0.5F, 0.5F)
                    .setLight(packedLight);
            consumer.addVertex(pose, (float) x3, (float) y3, z)
                    .setColor(argb)
                    .setUv(0.5F, 0.5F)
                    .setLight(packedLight);
            consumer.addVertex(pose, (float) x4, (float) y4, z)
                    .setColor(argb)
                    .setUv(0.5F, 0.5F)
                    .setLight(packedLight);
        };
    }

    /** Draws a button and returns its content inset. Invalid bounds draw nothing. */
    public static Rect button(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ControlStyle style,
            boolean pressed,
            boolean hovered) {
        // Null, non-finite or non-positive bounds come back unchanged with nothing drawn, so a
        // caller may receive null back.
        if (!valid(bounds)) return bounds;
        // Glass buttons replace the palette radius with half the shorter side, giving a pill
        // shape; other styles keep surface's own radius rule.
        surface(
                canvas,
                bounds,
                style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS
                        ? withRadius(palette, Math.min(bounds.width(), bounds.height()) / 2.0)
                        : palette,
                style,
                pressed,
                hovered,
                0);
        // The content inset is 8 units times scale, but at most a quarter of the height. For
        // example, a 100x20 button at scale 1 insets by min(8, 5) = 5 and returns a 90x10 rect.
        return bounds.inset(Math.min(8.0 * scale(palette), bounds.height() / 4.0));
    }

    /** Draws a toggle or checkbox and returns the available label rectangle. */
    public static Rect toggle(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ControlStyle style,
            boolean on,
            boolean hovered,
            boolean checkbox) {
        if (!valid(bounds)) return bounds;
        double scale = scale(palette);
        // Indicator height aims at the bounds height minus 4*scale, but never below 65% of it, and
        // is then capped at 22*scale. For example, height 30 at scale 1 gives max(26, 19.5) = 26,
        // which is capped to 22.
        double desired = Math.max(bounds.height() - 4.0 * scale, bounds.height() * 0.65);
        double height = Math.max(0.0, Math.min(desired, 22.0 * scale));
        // The indicator must also fit the bounds. Switches are 1.95 times as wide as tall, so
        // bounds 30 wide limit the height to about 15.4; checkboxes are square.
        height = Math.min(height, Math.min(bounds.height(), bounds.width() / (checkbox ? 1.0 : 1.95)));
        double width = Math.min(bounds.width(), height * (checkbox ? 1.0 : 1.95));
        // The indicator hugs the right edge and is centered vertically; the space to its left
        // becomes the returned label area.
        Rect indicator =
                new Rect(bounds.right() - width, bounds.y() + (bounds.height() - height) / 2.0, width, height);
        // Outlined toggles keep the background fill in both states; other styles fill with accent
        // when on and with track when off.
        int fill =
                style == HudStyleCatalog.ControlStyle.MATERIAL_OUTLINED
                        ? palette.background()
                        : (on ? palette.accent() : palette.track());
        // Copies the palette with that fill and with a radius of 3*scale for checkboxes or half
        // the height for switches, so switch tracks are fully rounded.
        Palette surface = new Palette(
                fill,
                palette.accent(),
                palette.gradient(),
                palette.track(),
                palette.border(),
                palette.borderWidth(),
                checkbox ? 3.0 * scale : height / 2.0,
                scale);
        // Only the neumorphic inset style shows the on state as pressed; other styles show it
        // through fill and knob position.
        surface(
                canvas,
                indicator,
                surface,
                style,
                on && style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET,
                hovered,
                0);
        // The knob margin is 13% of the height, at least 2*scale and never more than a quarter of
        // the height. For example, height 22 at scale 1 gives min(5.5, max(2, 2.86)) = 2.86.
        double inset = Math.min(height / 4.0, Math.max(scale * 2.0, height * 0.13));
        if (checkbox) {
            // An unchecked checkbox draws only its box.
            if (on) {
                double thickness = height * 0.12;
                // The checkmark is two strokes of 12% of the height that share the corner at (43%,
                // 72%) of the box: a short left arm and a long right arm. Both are at layer 20,
                // above the box.
                line(
                        canvas,
                        indicator.x() + width * 0.23,
                        indicator.y() + height * 0.52,
                        indicator.x() + width * 0.43,
                        indicator.y() + height * 0.72,
                        thickness,
                        0xFFF2FAFC,
                        20);
                line(
                        canvas,
                        indicator.x() + width * 0.43,
                        indicator.y() + height * 0.72,
                        indicator.x() + width * 0.79,
                        indicator.y() + height * 0.28,
                        thickness,
                        0xFFF2FAFC,
                        20);
            }
        } else {
            // The knob is a square as tall as the indicator minus the margin on both sides; on
            // slides it to the right end and off to the left.
            double knob = Math.max(0.0, height - inset * 2.0);
            double knobX = on ? indicator.right() - inset - knob : indicator.x() + inset;
            Rect thumb = new Rect(knobX, indicator.y() + inset, knob, knob);
            // Skeuomorphic knobs get a vertical light-to-dark gradient plus a translucent
            // highlight inset by 28% of the knob.
            if (style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_BEVELED
                    || style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS) {
                gradient(canvas, thumb, knob / 2.0, 0xFFF5FAFC, 0xFF91A6B2, false, 18);
                rounded(canvas, thumb.inset(knob * 0.28), knob / 4.0, 0x66FFFFFF, 19);
            } else {
                // Other knobs are circles; the neumorphic inset style lightens the original
                // background 35% toward white instead of using the fixed light color.
                rounded(
                        canvas,
                        thumb,
                        knob / 2.0,
                        style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET
                                ? mix(palette.background(), 0xFFFFFFFF, 0.35)
                                : 0xFFF2FAFC,
                        18);
            }
        }
        // The label rectangle runs from the left edge of the bounds to 7*scale before the
        // indicator, and its width drops to zero when the indicator takes all the room.
        return new Rect(bounds.x(), bounds.y(), Math.max(0.0, indicator.x() - bounds.x() - 7.0 * scale), bounds.height());
    }

    /** Draws a slider with its thumb at {@code amount}, clamped to [0, 1]. */
    public static void slider(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ControlStyle style,
            double amount,
            boolean hovered) {
        if (!valid(bounds)) return;
        // Non-finite amounts such as NaN become 0 rather than a bound.
        amount = clamp(amount);
        double scale = scale(palette);
        // Thumb diameter is 72% of the height, capped at 18*scale and at the full width.
        double thumb = Math.min(bounds.width(), Math.min(bounds.height() * 0.72, 18.0 * scale));
        // The track ends are pulled in by half the thumb plus 3*scale, so the thumb stays inside
        // the bounds at both extremes, but never by more than half the width. For example, a
        // 100x20 bounds at scale 1 gives thumb 14.4, inset 10.2 and track width 79.6.
        double traversable = Math.min(bounds.width() / 2.0, thumb / 2.0 + 3.0 * scale);
        // Rail thickness is a quarter of the thumb but at least 2*scale, e.g. a 14.4 thumb gives
        // 3.6, and it never exceeds the bounds height.
        double rail = Math.min(bounds.height(), Math.max(2.0 * scale, thumb * 0.25));
        Rect track = new Rect(
                bounds.x() + traversable,
                bounds.y() + (bounds.height() - rail) / 2.0,
                Math.max(0.0, bounds.width() - traversable * 2.0),
                rail);
        // x is the thumb center along the track, and filled is the part of the track to its left.
        double x = track.x() + amount * track.width();
        Rect filled = new Rect(track.x(), track.y(), track.width() * amount, track.height());
        // Each style draws in rising layer order so later pieces cover earlier ones; a style
        // without a case here draws nothing.
        switch (style) {
            case MATERIAL_FILLED -> {
                rounded(canvas, track, track.height() / 2.0, palette.track(), 1);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 2);
                // The hover halo is 1.3 times the thumb, bounded by the height and by twice the
                // track-end inset, so it stays within the bounds.
                double halo = Math.min(Math.min(traversable * 2.0, bounds.height()), thumb * 1.3);
                if (hovered) {
                    // Passing thumb as the radius is clamped by rounded to half the halo size,
                    // which gives a circle.
                    rounded(
                            canvas,
                            new Rect(x - halo / 2.0, bounds.y() + (bounds.height() - halo) / 2.0, halo, halo),
                            thumb,
                            alpha(palette.accent(), 0.16),
                            3);
                }
                rounded(
                        canvas,
                        new Rect(x - thumb / 2.0, bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb),
                        thumb / 2.0,
                        palette.accent(),
                        4);
            }
            case MATERIAL_OUTLINED -> {
                rounded(canvas, track, track.height() / 2.0, palette.track(), 1);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 2);
                Rect node =
                        new Rect(x - thumb / 2.0, bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb);
                rounded(canvas, node, thumb / 2.0, palette.accent(), 4);
                // An outline ring: a background disc inset by 2*scale (at least 1, at most a third
                // of the thumb) on top of the accent disc.
                rounded(
                        canvas,
                        node.inset(Math.min(thumb / 3.0, Math.max(1.0, 2.0 * scale))),
                        thumb / 2.0,
                        palette.background(),
                        5);
            }
            case NEUMORPHIC_RAISED, NEUMORPHIC_INSET -> {
                // The whole bounds get an inset neumorphic well for both raised and inset styles.
                surface(canvas, bounds, palette, HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET, false, hovered, 0);
                // The track is darkened 30% toward black so it reads as a groove inside the well.
                rounded(canvas, track, track.height() / 2.0, mix(palette.track(), 0xFF000000, 0.30), 10);
                rounded(canvas, filled, track.height() / 2.0, palette.accent(), 11);
                Rect knob = new Rect(x - thumb / 2.0, bounds.y() + (bounds.height() - thumb) / 2.0, thumb, thumb);
                // The knob palette halves the scale, so the surface shadow depth and minimum
                // radius shrink to suit the small knob; the radius of half the thumb makes it
                // round.
                Palette knobPalette = new Palette(
                        palette.background(),
                        palette.accent(),
                        palette.gradient(),
                        palette.track(),
                        palette.border(),
                        1.0,
                        thumb / 2.0,
                        scale * 0.5);
                surface(canvas, knob, knobPalette, style, false, hovered, 12);
                // A small accent dot, 30% of the thumb wide, marks the knob center above
                // everything else at layer 30.
                rounded(canvas, knob.inset(thumb * 0.35), thumb, palette.accent(), 30);
            }
            case SKEUOMORPHIC_BEVELED, SKEUOMORPHIC_GLASS -> {
                surface(
                        canvas,
                        bounds,
                        style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS
                                ? withRadius(palette, Math.min(bounds.width(), bounds.height()) / 2.0)
                                : palette,
                        style,
                        false,
                        hovered,
                        0);
                // A fixed dark slot with a 2*scale corner; the filled part is then drawn as a
                // horizontal run from accent to gradient.
                rounded(canvas, track, 2.0 * scale, 0xEE0D151B, 10);
                gradient(canvas, filled, track.height() / 2.0, palette.accent(), palette.gradient(), true, 11);
                // Eleven ticks sit at 0%, 10% and so on up to 100% of the track, 2*scale below it.
                // Their height is limited by the space left above the bounds bottom, and rect
                // skips them when none remains.
                for (int i = 0; i <= 10; i++) {
                    double tickX = track.x() + track.width() * i / 10.0;
                    rect(
                            canvas,
                            new Rect(
                                    tickX,
                                    track.bottom() + 2.0 * scale,
                                    Math.min(scale, track.width() / 20.0),
                                    Math.min(2.0 * scale, bounds.bottom() - track.bottom() - 2.0 * scale)),
                            mix(palette.border(), 0xFFFFFFFF, 0.35),
                            12);
                }
                // The knob is 70% as wide as it is tall and centered on x; glass rounds it fully,
                // while beveled uses a small 2*scale corner.
                Rect knob = new Rect(
                        x - thumb * 0.35, bounds.y() + (bounds.height() - thumb) / 2.0, thumb * 0.7, thumb);
                gradient(
                        canvas,
                        knob,
                        style == HudStyleCatalog.ControlStyle.SKEUOMORPHIC_GLASS ? thumb / 2.0 : 2.0 * scale,
                        0xFFF1F5F8,
                        0xFF758F9C,
                        false,
                        20);
                // A vertical groove through the knob center spans its middle half.
                line(
                        canvas,
                        x,
                        knob.y() + thumb * 0.25,
                        x,
                        knob.bottom() - thumb * 0.25,
                        Math.max(1.0, scale),
                        0xAA263943,
                        21);
            }
            default -> {}
        }
    }

    /** Draws progress and returns the area left for a label. */
    public static Rect progress(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ProgressStyle style,
            double amount) {
        if (!valid(bounds)) return bounds;
        amount = clamp(amount);
        double scale = scale(palette);
        // Radial styles are handed off completely, with amount already clamped.
        if (style.radial()) return radialProgress(canvas, bounds, palette, style, amount);

        // SOLID, GRADIENT, SEGMENTED and STRIPED are square-cornered. Other linear styles use the
        // palette radius, at least 6*scale and capped at half the height.
        double radius =
                switch (style) {
                    case SOLID, GRADIENT, SEGMENTED, STRIPED -> 0.0;
                    default -> Math.min(bounds.height() / 2.0, Math.max(palette.radius(), 6.0 * scale));
                };
        if (style == HudStyleCatalog.ProgressStyle.NEUMORPHIC) {
            surface(canvas, bounds, palette, HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET, false, false, 0);
        } else {
            // Outlined paints the whole bar in accent first; the inner track fill drawn below
            // covers it, leaving an accent outline as wide as the padding.
            rounded(
                    canvas,
                    bounds,
                    radius,
                    style == HudStyleCatalog.ProgressStyle.MATERIAL_OUTLINED ? palette.accent() : palette.track(),
                    0);
        }

        // Padding is the border width (at least scale) for outlined, and up to 4*scale (at most a
        // quarter of the height) for neumorphic; other styles fill edge to edge.
        double padding = style == HudStyleCatalog.ProgressStyle.MATERIAL_OUTLINED
                ? Math.max(scale, palette.borderWidth())
                : (style == HudStyleCatalog.ProgressStyle.NEUMORPHIC
                        ? Math.min(bounds.height() / 4.0, 4.0 * scale)
                        : 0.0);
        Rect inner = bounds.inset(padding);
        // The inner radius shrinks by the padding so the inner curve stays concentric with the
        // outer one.
        if (padding > 0.0) rounded(canvas, inner, Math.max(0.0, radius - padding), palette.track(), 10);
        Rect filled = new Rect(inner.x(), inner.y(), inner.width() * amount, inner.height());

        if (style == HudStyleCatalog.ProgressStyle.SEGMENTED) {
            int segments = 12;
            // Twelve segments use gaps of 2*scale, shrunk so a gap never exceeds a third of one
            // twelfth of the width. For example, inner width 120 at scale 1 gives spacing 2 and
            // segment width (120 - 22) / 12 ≈ 8.17.
            double spacing = Math.min(2.0 * scale, inner.width() / (segments * 3));
            double width = (inner.width() - spacing * (segments - 1)) / segments;
            for (int i = 0; i < segments; i++) {
                Rect segment = new Rect(inner.x() + i * (width + spacing), inner.y(), width, inner.height());
                rect(canvas, segment, palette.background(), 10);
                // Each segment fills by its share of amount. With amount 0.5, amount*12 = 6, so
                // segments 0 to 5 are full and the rest are empty; a fractional product partly
                // fills one segment.
                rect(
                        canvas,
                        new Rect(segment.x(), segment.y(), width * clamp(amount * segments - i), segment.height()),
                        palette.accent(),
                        11);
            }
        } else if (style == HudStyleCatalog.ProgressStyle.GRADIENT
                || style == HudStyleCatalog.ProgressStyle.GRADIENT_ROUNDED) {
            // The gradient runs from accent toward a color mixed by amount toward the gradient
            // color, so a fuller bar ends closer to that color.
            gradient(canvas, filled, radius, palette.accent(), mix(palette.accent(), palette.gradient(), amount), true, 11);
        } else {
            rounded(canvas, filled, radius, palette.accent(), 11);
            if (style == HudStyleCatalog.ProgressStyle.STRIPED && valid(filled)) {
                double stripe = Math.max(4.0, 12.0 * scale);
                // There is one row per unit of height, capped only by the fill height. Each row's
                // stripes shift right by the row index modulo the stripe period, which produces
                // diagonal bands.
                int rows = Math.max(1, (int) Math.ceil(filled.height()));
                for (int row = 0; row < rows; row++) {
                    double segmentY = filled.y() + row * filled.height() / rows;
                    double segmentBottom = filled.y() + (row + 1) * filled.height() / rows;
                    double offset = row % (int) Math.ceil(stripe);
                    // Stripes start one period left of the fill so a partly visible band can
                    // appear at the left edge. Each covers 42% of the period and is clipped to the
                    // fill; clipped-away pieces have non-positive width and are skipped.
                    for (double stripeX = filled.x() - stripe + offset; stripeX < filled.right(); stripeX += stripe) {
                        double left = Math.max(filled.x(), stripeX);
                        double right = Math.min(filled.right(), stripeX + stripe * 0.42);
                        rect(
                                canvas,
                                new Rect(left, segmentY, right - left, segmentBottom - segmentY),
                                alpha(0xFFFFFFFF, 0.20),
                                12);
                    }
                }
            }
        }
        // The label area is the inner bar inset by 3*scale, at most a quarter of its height.
        return inner.inset(Math.min(3.0 * scale, inner.height() / 4.0));
    }

    /**
     * Draws a full ring or an upper half ring, or a pie when the thickness equals the radius, and
     * returns a rectangle for a centered label.
     */
    private static Rect radialProgress(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ProgressStyle style,
            double amount) {
        double scale = scale(palette);
        boolean half = style.halfCircle();
        // Padding is 2*scale, at most an eighth of the shorter side.
        double outerPadding = Math.min(2.0 * scale, Math.min(bounds.width(), bounds.height()) / 8.0);
        // The outer radius fits the padded bounds. Full rings are limited to half the height, and
        // half rings to the whole height, because a half ring is one radius tall. For example, a
        // 60x40 full ring at scale 1 has padding 2 and radius min(28, 18) = 18.
        double outerRadius =
                Math.max(0.0, Math.min((bounds.width() - outerPadding * 2.0) / 2.0, (bounds.height() - outerPadding * 2.0) / (half ? 1 : 2)));
        double centerX = bounds.x() + bounds.width() / 2.0;
        // Half rings place the center half a radius below the bounds middle, so the arch itself is
        // centered vertically.
        double centerY = half ? bounds.y() + (bounds.height() + outerRadius) / 2.0 : bounds.y() + bounds.height() / 2.0;
        // A pie fills the whole radius. Other rings are 19% of the radius, at least 2*scale, and
        // never thicker than the radius.
        double thickness = style == HudStyleCatalog.ProgressStyle.PIE
                ? outerRadius
                : Math.max(scale * 2.0, outerRadius * 0.19);
        thickness = Math.min(outerRadius, thickness);
        // Angles are radians with y pointing down. Full rings start at -π/2 (top) and run
        // clockwise. Half rings start at π (left) and sweep π over the top to the right.
        double start = half ? Math.PI : -Math.PI / 2.0;
        double fullSweep = half ? Math.PI : Math.PI * 2.0;
        boolean gradient =
                style == HudStyleCatalog.ProgressStyle.RADIAL_GRADIENT
                        || style == HudStyleCatalog.ProgressStyle.HALF_GRADIENT;
        if (style == HudStyleCatalog.ProgressStyle.RADIAL_SEGMENTED) {
            int segments = 24;
            for (int i = 0; i < segments; i++) {
                // Each of the 24 segments covers 76% of its slot, starting 12% in, so the 24% gap
                // is split evenly on both sides.
                double segmentStart = start + fullSweep * (i + 0.12) / segments;
                double segmentSweep = fullSweep * 0.76 / segments;
                arc(
                        canvas,
                        centerX,
                        centerY,
                        outerRadius,
                        thickness,
                        segmentStart,
                        segmentSweep,
                        palette.track(),
                        palette.track(),
                        0);
                // Same fill share as the linear segmented bar: amount*24 minus the index, clamped
                // to [0, 1].
                double filled = clamp(amount * segments - i);
                if (filled > 0.0) {
                    arc(
                            canvas,
                            centerX,
                            centerY,
                            outerRadius,
                            thickness,
                            segmentStart,
                            segmentSweep * filled,
                            palette.accent(),
                            palette.accent(),
                            1);
                }
            }
        } else {
            // The full track arc is drawn at layer 0 and the filled arc over it at layer 1;
            // nothing is filled when amount is 0.
            arc(canvas, centerX, centerY, outerRadius, thickness, start, fullSweep, palette.track(), palette.track(), 0);
            if (amount > 0.0) {
                arc(
                        canvas,
                        centerX,
                        centerY,
                        outerRadius,
                        thickness,
                        start,
                        fullSweep * amount,
                        palette.accent(),
                        gradient ? mix(palette.accent(), palette.gradient(), amount) : palette.accent(),
                        1);
            }
        }
        // The half-ring label is a flat strip inside the arch that ends just above the center.
        if (half) {
            return new Rect(
                    centerX - outerRadius * 0.65, centerY - outerRadius * 0.38, outerRadius * 1.3, outerRadius * 0.34);
        }
        // Full rings return a centered square roughly the radius wide; pie uses 1.10 times the
        // radius instead of 1.05.
        double textSize = outerRadius * (style == HudStyleCatalog.ProgressStyle.PIE ? 1.10 : 1.05);
        return new Rect(centerX - textSize / 2.0, centerY - textSize / 2.0, textSize, textSize);
    }

    /**
     * Draws the styled backing for buttons, toggle indicators and slider wells, using layers from
     * layer upward; a style without a case draws nothing.
     */
    private static void surface(
            Canvas canvas,
            Rect bounds,
            Palette palette,
            HudStyleCatalog.ControlStyle style,
            boolean pressed,
            boolean hovered,
            int layer) {
        double scale = scale(palette);
        // The radius is the palette radius, at least 4*scale, capped at half the shorter side.
        double radius = Math.min(Math.min(bounds.width(), bounds.height()) / 2.0, Math.max(palette.radius(), 4.0 * scale));
        // Hover lightens the face 8% toward white, and pressing darkens the result a further 20%
        // toward black.
        int face = hovered ? mix(palette.background(), 0xFFFFFFFF, 0.08) : palette.background();
        if (pressed) face = mix(face, 0xFF000000, 0.20);

        switch (style) {
            case MATERIAL_FILLED -> {
                // Filled: when pressed, an accent darkened 18% is covered by an accent darkened
                // 10% inset by scale; otherwise both layers are the face.
                rounded(canvas, bounds, radius, pressed ? mix(palette.accent(), 0xFF000000, 0.18) : face, layer);
                Rect inner = bounds.inset(Math.min(scale, bounds.height() / 6.0));
                rounded(
                        canvas,
                        inner,
                        radius,
                        pressed ? mix(palette.accent(), 0xFF000000, 0.10) : face,
                        layer + 1);
            }
            case MATERIAL_OUTLINED -> {
                // Outlined: a border-colored rect (accent when pressed or hovered) covered by the
                // face inset by the border width, leaving an outline.
                rounded(
                        canvas,
                        bounds,
                        radius,
                        pressed || hovered ? palette.accent() : palette.border(),
                        layer);
                rounded(
                        canvas,
                        bounds.inset(Math.max(scale, palette.borderWidth())),
                        radius,
                        pressed ? mix(face, palette.accent(), 0.12) : face,
                        layer + 1);
            }
            case NEUMORPHIC_RAISED, NEUMORPHIC_INSET -> {
                // A raised surface still renders as inset while pressed.
                boolean inset = style == HudStyleCatalog.ControlStyle.NEUMORPHIC_INSET || pressed;
                // The impression depth is 4*scale, at most a fifth of the shorter side.
                double impression = Math.min(4.0 * scale, Math.min(bounds.width(), bounds.height()) / 5.0);
                rounded(canvas, bounds, radius, mix(face, 0xFFFFFFFF, inset ? 0.18 : 0.07), layer);
                // Three shadow copies shift down and right by one, two and three thirds of the
                // impression and darken by 18%, 27% and 36%. Each keeps its right and bottom edges
                // fixed, so the lighter base stays visible only along the top-left.
                for (int i = 0; i < 3; i++) {
                    double offset = impression * (i + 1) / 3.0;
                    Rect shadow = new Rect(
                            bounds.x() + offset,
                            bounds.y() + offset,
                            Math.max(0.0, bounds.width() - offset),
                            Math.max(0.0, bounds.height() - offset));
                    rounded(
                            canvas,
                            shadow,
                            radius,
                            mix(face, 0xFF000000, 0.18 + i * 0.09),
                            layer + i + 1);
                }
                // The top face is inset by the impression and shaded from top to bottom: darker at
                // the top when inset, lighter at the top when raised.
                Rect top = bounds.inset(impression);
                gradient(
                        canvas,
                        top,
                        Math.max(0.0, radius - impression),
                        mix(face, inset ? 0xFF000000 : 0xFFFFFFFF, inset ? 0.16 : 0.08),
                        face,
                        false,
                        layer + 4);
            }
            case SKEUOMORPHIC_BEVELED -> {
                // Beveled: a dark base, then a light-to-dark bevel inset by up to scale, then a
                // metal face inset by up to 3*scale, then rivets in the two top corners.
                rounded(canvas, bounds, Math.min(radius, 3.0 * scale), 0xFF0C141A, layer);
                Rect bevel = bounds.inset(Math.min(scale, bounds.height() / 6.0));
                gradient(
                        canvas,
                        bevel,
                        2.0 * scale,
                        mix(palette.border(), 0xFFFFFFFF, 0.70),
                        mix(palette.border(), 0xFF000000, 0.48),
                        false,
                        layer + 1);
                Rect metal = bounds.inset(Math.min(3.0 * scale, bounds.height() / 4.0));
                gradient(
                        canvas,
                        metal,
                        scale,
                        mix(face, 0xFFFFFFFF, pressed ? 0.02 : 0.22),
                        mix(face, 0xFF000000, 0.24),
                        false,
                        layer + 2);
                // Rivet size and corner margin are 2*scale each, limited to a ninth and a fifth of
                // the shorter side.
                double rivet = Math.min(2.0 * scale, Math.min(bounds.width(), bounds.height()) / 9.0);
                double inset = Math.min(2.0 * scale, Math.min(bounds.width(), bounds.height()) / 5.0);
                for (double rivetX : new double[] {bounds.x() + inset, bounds.right() - inset - rivet}) {
                    rounded(canvas, new Rect(rivetX, bounds.y() + inset, rivet, rivet), rivet / 2.0, 0xFF26353F, layer + 3);
                }
            }
            case SKEUOMORPHIC_GLASS -> {
                // Glass: a light rim, then a tinted lens gradient, then a translucent white
                // highlight over the top 40% of the lens.
                rounded(
                        canvas,
                        bounds,
                        radius,
                        mix(palette.border(), 0xFFFFFFFF, 0.65),
                        layer);
                Rect lens = bounds.inset(Math.min(2.0 * scale, bounds.height() / 5.0));
                // The tint is pure accent when pressed; otherwise it mixes the face 42% toward
                // accent.
                int tint = pressed ? palette.accent() : mix(face, palette.accent(), 0.42);
                gradient(canvas, lens, radius, mix(tint, 0xFFFFFFFF, 0.25), mix(tint, 0xFF000000, 0.35), false, layer + 1);
                Rect highlight = new Rect(
                        lens.x() + scale,
                        lens.y() + scale,
                        Math.max(0.0, lens.width() - 2.0 * scale),
                        Math.max(0.0, lens.height() * 0.40 - scale));
                gradient(
                        canvas,
                        highlight,
                        radius,
                        alpha(0xFFFFFFFF, 0.45),
                        alpha(0xFFFFFFFF, 0.04),
                        false,
                        layer + 2);
            }
            default -> {}
        }
    }

    private static void arc(
            Canvas canvas,
            double centerX,
            double centerY,
            double outerRadius,
            double thickness,
            double start,
            double sweep,
            int startColor,
            int endColor,
            int layer) {
        // A zero or negative radius, or a non-positive sweep, draws nothing.
        if (outerRadius <= 0.0 || sweep <= 0.0) return;
        // The segment count is about the arc length over 2 units, treating radii below 8 as 8, and
        // is kept between 2 and 128. For example, a full ring of radius 18 gives ceil(2π*18/2) =
        // 57.
        int segments =
                Math.max(2, Math.min(128, (int) Math.ceil(sweep * Math.max(8.0, outerRadius) / 2.0)));
        // An inner radius of 0, as for a pie, turns each quad into a wedge meeting at the center.
        double innerRadius = Math.max(0.0, outerRadius - thickness);
        for (int i = 0; i < segments; i++) {
            double a = start + sweep * i / segments;
            double b = start + sweep * (i + 1) / segments;
            // Each quad takes its color from the midpoint of its slice, so the run goes from near
            // startColor to near endColor.
            canvas.quad(
                    centerX + Math.cos(a) * outerRadius,
                    centerY + Math.sin(a) * outerRadius,
                    centerX + Math.cos(a) * innerRadius,
                    centerY + Math.sin(a) * innerRadius,
                    centerX + Math.cos(b) * innerRadius,
                    centerY + Math.sin(b) * innerRadius,
                    centerX + Math.cos(b) * outerRadius,
                    centerY + Math.sin(b) * outerRadius,
                    mix(startColor, endColor, (i + 0.5) / segments),
                    layer);
        }
    }

    /**
     * Fills a rounded rectangle with a two-color blend, either top to bottom or left to right.
     */
    private static void gradient(
            Canvas canvas,
            Rect bounds,
            double radius,
            int first,
            int second,
            boolean horizontal,
            int layer) {
        if (!valid(bounds)) return;
        // Drawn as horizontal strips so rounded corners can be approximated per row.
        int steps = Math.max(1, Math.min(256, (int) Math.ceil(bounds.height())));
        // Horizontal gradients also split each strip into up to 64 columns so the color can vary
        // across x; vertical ones use one column and vary the color per strip.
        int widthSteps = horizontal ? Math.max(1, Math.min(64, (int) Math.ceil(bounds.width()))) : 1;
        double safeRadius = Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2.0);
        for (int y = 0; y < steps; y++) {
            double top = bounds.y() + bounds.height() * y / steps;
            double bottom = bounds.y() + bounds.height() * (y + 1) / steps;
            // Each strip's corner inset, measured at its vertical midpoint, clips the columns;
            // columns that fall entirely inside a corner get non-positive width and rect drops
            // them.
            double inset = roundedInset((top + bottom) / 2.0 - bounds.y(), bounds.height(), safeRadius);
            for (int x = 0; x < widthSteps; x++) {
                double left = Math.max(bounds.x() + inset, bounds.x() + bounds.width() * x / widthSteps);
                double right = Math.min(bounds.right() - inset, bounds.x() + bounds.width() * (x + 1) / widthSteps);
                rect(
                        canvas,
                        new Rect(left, top, right - left, bottom - top),
                        mix(first, second, horizontal ? (x + 0.5) / widthSteps : (y + 0.5) / steps),
                        layer);
            }
        }
    }

    /**
     * Fills a rounded rect as up to 256 horizontal strips, one per unit of height, each narrowed
     * at both ends by the corner curve at its midpoint.
     */
    private static void rounded(Canvas canvas, Rect bounds, double radius, int color, int layer) {
        if (!valid(bounds)) return;
        double safeRadius = Math.max(0.0, Math.min(radius, Math.min(bounds.width(), bounds.height()) / 2.0));
        // A zero or negative radius needs only a single quad.
        if (safeRadius <= 0.0) {
            rect(canvas, bounds, color, layer);
            return;
        }
        int steps = Math.max(1, Math.min(256, (int) Math.ceil(bounds.height())));
        for (int y = 0; y < steps; y++) {
            double top = bounds.y() + bounds.height() * y / steps;
            double bottom = bounds.y() + bounds.height() * (y + 1) / steps;
            double inset = roundedInset((top + bottom) / 2.0 - bounds.y(), bounds.height(), safeRadius);
            rect(canvas, new Rect(bounds.x() + inset, top, Math.max(0.0, bounds.width() - inset * 2.0), bottom - top), color, layer);
        }
    }

    /**
     * Returns how far a strip at offset y from the top is pulled in on each side for a circular
     * corner of the given radius, and 0 in the straight middle. For example, radius 4 and y 1 give
     * distance 1, missing 3 and inset 4 - √7 ≈ 1.35.
     */
    private static double roundedInset(double y, double height, double radius) {
        double distance = Math.min(y, height - y);
        if (distance >= radius) return 0.0;
        double missing = radius - distance;
        return radius - Math.sqrt(Math.max(0.0, radius * radius - missing * missing));
    }

    private static void rect(Canvas canvas, Rect bounds, int color, int layer) {
        // Skips fully transparent colors (alpha byte 0) as well as invalid bounds, so the
        // zero-width leftovers of the callers' clipping draw nothing.
        if (!valid(bounds) || (color >>> 24) == 0) return;
        canvas.quad(
                bounds.x(),
                bounds.y(),
                bounds.x(),
                bounds.bottom(),
                bounds.right(),
                bounds.bottom(),
                bounds.right(),
                bounds.y(),
                color,
                layer);
    }

    private static void line(
            Canvas canvas,
            double x1,
            double y1,
            double x2,
            double y2,
            double width,
            int color,
            int layer) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        if (length <= 0.0) return;
        // The normal to the segment, scaled to half the width. The quad is offset by plus and
        // minus this normal at both ends, so a horizontal line of width 2 spans 1 unit on each
        // side.
        double nx = dy / length * width / 2.0;
        double ny = -dx / length * width / 2.0;
        canvas.quad(x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, color, layer);
    }

    /**
     * A Rect is drawable only when it is non-null, all four fields are finite, and width and
     * height are both positive.
     */
    private static boolean valid(Rect rect) {
        return rect != null
                && Double.isFinite(rect.x())
                && Double.isFinite(rect.y())
                && Double.isFinite(rect.width())
                && Double.isFinite(rect.height())
                && rect.width() > 0.0
                && rect.height() > 0.0;
    }

    private static double scale(Palette palette) {
        // A non-finite scale falls back to 1, and values below 0.05, including negative ones, rise
        // to 0.05, so sizes derived from it stay positive.
        return Double.isFinite(palette.scale()) ? Math.max(0.05, palette.scale()) : 1.0;
    }

    /**
     * Copies the palette with only the corner radius replaced.
     */
    private static Palette withRadius(Palette palette, double radius) {
        return new Palette(
                palette.background(),
                palette.accent(),
                palette.gradient(),
                palette.track(),
                palette.border(),
                palette.borderWidth(),
                radius,
                palette.scale());
    }

    private static double clamp(double value) {
        // NaN and infinities both map to 0 rather than to the nearest bound.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    private static int alpha(int color, double amount) {
        // Scales the existing alpha byte by amount and keeps the RGB bits. For example, alpha 0xFF
        // at 0.16 becomes round(40.8) = 41.
        return ((int) Math.round((color >>> 24) * clamp(amount))) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Linearly blends each 8-bit channel, alpha included, from first at amount 0 to second at
     * amount 1. For example, channel 0x20 toward 0xFF at 0.08 gives 32 + 223*0.08 = 49.84, which
     * rounds to 50.
     */
    private static int mix(int first, int second, double amount) {
        double t = clamp(amount);
        int result = 0;
        // Channels are handled at bit offsets 0, 8, 16 and 24. Each blended byte stays within 0 to
        // 255, so shifting it back never spills into a neighboring channel.
        for (int shift : new int[] {0, 8, 16, 24}) {
            int a = (first >>> shift) & 0xFF;
            int b = (second >>> shift) & 0xFF;
            result |= (int) Math.round(a + (b - a) * t) << shift;
        }
        return result;
    }
}
