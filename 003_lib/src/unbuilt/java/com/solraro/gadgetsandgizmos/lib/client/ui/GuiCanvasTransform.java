package com.solraro.gadgetsandgizmos.lib.client.ui;

/**
 * Immutable screen placement for one local-space two-dimensional canvas.
 *
 * @param x integer screen-space origin
 * @param y integer screen-space origin
 * @param scale uniform screen units per local unit
 */
public record GuiCanvasTransform(int x, int y, float scale) {
    public GuiCanvasTransform {
        // localX and localY divide by scale, so zero, negative, NaN and infinite scales are
        // rejected.
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            throw new IllegalArgumentException("Canvas scale must be positive");
        }
    }

    /** Fits and centres with one shared padding on every side. */
    public static GuiCanvasTransform fit(int canvasWidth, int canvasHeight,
                                         int viewportWidth, int viewportHeight, int padding) {
        return fit(canvasWidth, canvasHeight, viewportWidth, viewportHeight, padding, 1.0F);
    }

    /**
     * Fits and centres without ever exceeding the requested preferred scale.
     *
     * <p>Rounding is applied once after centring.</p>
     */
    public static GuiCanvasTransform fit(int canvasWidth, int canvasHeight,
                                         int viewportWidth, int viewportHeight,
                                         int padding, float preferredScale) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw new IllegalArgumentException("Canvas dimensions must be positive");
        }
        if (!Float.isFinite(preferredScale) || preferredScale <= 0.0F) {
            throw new IllegalArgumentException("Preferred scale must be positive");
        }
        // Negative padding is treated as zero.
        int gutter = Math.max(0, padding);
        // Each available extent is at least 1, so scale stays positive even when the padding
        // exceeds the viewport. A 200x100 canvas in 300x300 with padding 10 and preferred 1 gives
        // min(1, 1.4, 2.8) = 1.
        float scale = Math.min(preferredScale, Math.min(
                (float) Math.max(1, viewportWidth - gutter * 2) / canvasWidth,
                (float) Math.max(1, viewportHeight - gutter * 2) / canvasHeight));
        // Offsets are clamped at 0, so a canvas larger than the viewport is pinned to the top-left
        // rather than placed off-screen. The 200x100 example gives left 50 and top 100.
        int left = Math.max(0, Math.round((viewportWidth - canvasWidth * scale) / 2.0F));
        int top = Math.max(0, Math.round((viewportHeight - canvasHeight * scale) / 2.0F));
        return new GuiCanvasTransform(left, top, scale);
    }

    /** Converts a screen coordinate into canvas units. */
    public double localX(double screenX) {
        return (screenX - x) / scale;
    }

    /** Converts a screen coordinate into canvas units. */
    public double localY(double screenY) {
        return (screenY - y) / scale;
    }

    /** Converts a canvas coordinate into screen space. */
    public double screenX(double localX) {
        return x + localX * scale;
    }

    /** Converts a canvas coordinate into screen space. */
    public double screenY(double localY) {
        return y + localY * scale;
    }

}
