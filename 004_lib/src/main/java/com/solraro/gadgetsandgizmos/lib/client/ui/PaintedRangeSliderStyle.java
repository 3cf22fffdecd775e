/*
 * Maps between slider fractions and pixel positions for a two-thumb range slider on one axis, and
 * paints the fill between the thumbs and then the thumbs. All geometry goes through position and
 * travel. A thumb's leading edge moves across the track length minus the thumb length, so the
 * thumb stays inside the bounds at 0 and at 1. fractionAt reverses that mapping with the same
 * travel and a half-thumb offset, so pointing at a thumb's centre gives back its fraction. The
 * reversed flag flips both directions alike. Bounds are passed to every call and no layout is
 * stored.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;

/** Renders a complete {@link DualThumbSlider} with painted lower, upper, and filled range. */
public record PaintedRangeSliderStyle(
        GuiTextureRegion fill,
        GuiTextureRegion lowerThumb,
        GuiTextureRegion upperThumb,
        Axis axis,
        boolean reversed) {

    public enum Axis {
        HORIZONTAL,
        VERTICAL
    }

    public PaintedRangeSliderStyle(
            GuiTextureRegion fill,
            GuiTextureRegion lowerThumb,
            GuiTextureRegion upperThumb,
            Axis axis,
            boolean reversed) {
        this.fill = Objects.requireNonNull(fill, "fill");
        this.lowerThumb = Objects.requireNonNull(lowerThumb, "lowerThumb");
        this.upperThumb = Objects.requireNonNull(upperThumb, "upperThumb");
        this.axis = Objects.requireNonNull(axis, "axis");
        // The thumbs must match in size because thumb placement, thumbLength and the hit tests all
        // measure lowerThumb and use it for both thumbs.
        if (lowerThumb.width() != upperThumb.width()
                || lowerThumb.height() != upperThumb.height()) {
            throw new IllegalArgumentException("Range slider thumbs must share their dimensions");
        }
        this.reversed = reversed;
    }

    public double fractionAt(
            double localX, double localY, int x, int y, int width, int height) {
        // Horizontal example: x=10, width 100 and an 8-wide thumb give a travel of 92. A pointer
        // at localX 60 gives position 50, so (50 - 4) / 92 = 0.5. Results are clamped to [0, 1]
        // before reversing.
        double position = axis == Axis.VERTICAL ? localY - y : localX - x;
        double fraction =
                Math.clamp(
                        (position - thumbLength() / 2.0) / travel(width, height),
                        0.0,
                        1.0);
        return reversed ? 1.0 - fraction : fraction;
    }

    public boolean contains(
            double localX, double localY, int x, int y, int width, int height) {
        // The hit area covers the whole track along the axis and only the thumb's thickness across
        // it, centred in the bounds.
        int drawX = axis == Axis.VERTICAL ? x + (width - lowerThumb.width()) / 2 : x;
        int drawY = axis == Axis.HORIZONTAL ? y + (height - lowerThumb.height()) / 2 : y;
        int drawWidth = axis == Axis.VERTICAL ? lowerThumb.width() : width;
        int drawHeight = axis == Axis.HORIZONTAL ? lowerThumb.height() : height;
        return inside(localX, localY, drawX, drawY, drawWidth, drawHeight);
    }

    public boolean isOverThumb(
            double localX,
            double localY,
            int x,
            int y,
            int width,
            int height,
            double fraction) {
        return inside(
                localX,
                localY,
                thumbX(x, width, height, fraction),
                thumbY(y, width, height, fraction),
                lowerThumb.width(),
                lowerThumb.height());
    }

    public void draw(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            DualThumbSlider slider,
            DualThumbSlider.Thumb highlighted) {
        // Empty bounds draw nothing; this also keeps trackLength from being zero in the divisions
        // below.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Centres are offsets from the track origin; x or y is added only at blit time.
        int lowerCenter = position(width, height, slider.lowerFraction()) + thumbLength() / 2;
        int upperCenter = position(width, height, slider.upperFraction()) + thumbLength() / 2;
        // min and abs are needed because, with reversed set, the upper thumb sits before the lower
        // one.
        int rangeStart = Math.min(lowerCenter, upperCenter);
        int rangeLength = Math.abs(upperCenter - lowerCenter);
        if (rangeLength > 0) {
            int trackLength = axis == Axis.VERTICAL ? height : width;
            int textureLength = axis == Axis.VERTICAL ? fill.height() : fill.width();
            // The range is mapped proportionally from track pixels to texture pixels, so the fill
            // shows the matching part of the texture. Example: a 100-pixel track, 50-texel
            // texture, start 20 and length 40 give textureStart 10 and 20 texels used. The clamps
            // keep at least one texel and stay inside the texture.
            int textureStart = Math.clamp(
                    (int) Math.round((double) (rangeStart * textureLength) / trackLength),
                    0,
                    textureLength - 1);
            int textureLengthUsed = Math.clamp(
                    (int) Math.round((double) (rangeLength * textureLength) / trackLength),
                    1,
                    textureLength - textureStart);
            // Across the axis the fill covers the full bounds thickness and the whole texture
            // thickness. Along it, the selected texels are scaled to rangeLength pixels.
            graphics.blit(
                    fill.texture(),
                    x + (axis == Axis.HORIZONTAL ? rangeStart : 0),
                    y + (axis == Axis.VERTICAL ? rangeStart : 0),
                    axis == Axis.VERTICAL ? width : rangeLength,
                    axis == Axis.VERTICAL ? rangeLength : height,
                    fill.u() + (axis == Axis.HORIZONTAL ? textureStart : 0),
                    fill.v() + (axis == Axis.VERTICAL ? textureStart : 0),
                    axis == Axis.VERTICAL ? fill.width() : textureLengthUsed,
                    axis == Axis.VERTICAL ? textureLengthUsed : fill.height(),
                    fill.textureWidth(),
                    fill.textureHeight());
        }

        // The thumb not highlighted is drawn first so the highlighted one is on top. With no
        // highlight or UPPER, lower is drawn first and upper ends on top.
        boolean lowerHighlighted = highlighted == DualThumbSlider.Thumb.LOWER;
        drawThumb(graphics, x, y, width, height, slider, !lowerHighlighted, highlighted);
        drawThumb(graphics, x, y, width, height, slider, lowerHighlighted, highlighted);
    }

    private void drawThumb(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            DualThumbSlider slider,
            boolean lower,
            DualThumbSlider.Thumb highlighted) {
        GuiTextureRegion thumb = lower ? lowerThumb : upperThumb;
        double fraction = lower ? slider.lowerFraction() : slider.upperFraction();
        int drawX = thumbX(x, width, height, fraction);
        int drawY = thumbY(y, width, height, fraction);
        thumb.draw(graphics, drawX, drawY);

        // The highlight tint is inset 1 pixel so the thumb outline stays visible.
        boolean active = highlighted == (lower ? DualThumbSlider.Thumb.LOWER : DualThumbSlider.Thumb.UPPER);
        if (active) {
            graphics.fill(
                    drawX + 1,
                    drawY + 1,
                    drawX + thumb.width() - 1,
                    drawY + thumb.height() - 1,
                    0x33FFFFFF);
        }
    }

    private int thumbX(int x, int width, int height, double fraction) {
        // Across the axis the thumb is centred with integer division; along it, position gives the
        // offset.
        return x + (axis == Axis.VERTICAL
                ? (width - lowerThumb.width()) / 2
                : position(width, height, fraction));
    }

    private int thumbY(int y, int width, int height, double fraction) {
        return y + (axis == Axis.HORIZONTAL
                ? (height - lowerThumb.height()) / 2
                : position(width, height, fraction));
    }

    private int position(int width, int height, double fraction) {
        // The fraction is clamped first. When reversed, the offset is measured from the far end: a
        // travel of 92 and a fraction of 0.25 place the thumb at round(0.75 * 92) = 69.
        double oriented = reversed ? 1.0 - Math.clamp(fraction, 0.0, 1.0)
                : Math.clamp(fraction, 0.0, 1.0);
        return (int) Math.round(oriented * travel(width, height));
    }

    private int thumbLength() {
        return axis == Axis.VERTICAL ? lowerThumb.height() : lowerThumb.width();
    }

    private int travel(int width, int height) {
        // The floor of 1 keeps fractionAt from dividing by zero when the track is no longer than
        // the thumb. In that case every position rounds to 0 or 1.
        return Math.max(1, (axis == Axis.VERTICAL ? height : width) - thumbLength());
    }

    private static boolean inside(
            double localX, double localY, int x, int y, int width, int height) {
        // Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
        return localX >= x
                && localX < x + width
                && localY >= y
                && localY < y + height;
    }
}
