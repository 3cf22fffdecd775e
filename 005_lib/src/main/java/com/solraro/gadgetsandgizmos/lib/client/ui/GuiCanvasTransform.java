/*
 * Maps points between screen space and a logical canvas drawn at one origin and one uniform scale.
 * The two fit overloads pick the largest scale, up to a preferred cap, at which the canvas fits
 * the padded viewport, and then center the canvas in the full viewport. positioned keeps an
 * existing scale and only moves the origin, clamped so the scaled canvas stays on screen.
 * localX/localY and screenX/screenY invert each other, so a pointer converted to local and back
 * returns the same screen point.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

/**
 * Screen-to-canvas mapping for a uniformly scaled logical canvas.
 *
 * <p>The transform fits a square-pixel logical canvas inside a padded visible
 * viewport and centers that canvas. Positioning helpers keep the scaled canvas
 * inside the viewport.</p>
 *
 * @param x screen-space canvas origin x coordinate
 * @param y screen-space canvas origin y coordinate
 * @param scale positive screen pixels per canvas pixel
 */
public record GuiCanvasTransform(int x, int y, float scale) {
    /**
     * Creates a transform, rejecting zero, negative, infinite, and NaN scales.
     */
    public GuiCanvasTransform {
        // isFinite rejects NaN and both infinities, which the <= test alone would let through, and
        // the positive check keeps the divisions in localX and localY from dividing by zero.
        if (!Float.isFinite(scale) || scale <= 0.0F) {
            throw new IllegalArgumentException("Canvas scale must be positive");
        }
    }

    /**
     * Fits a logical canvas inside the visible viewport without magnification.
     *
     * @param canvasWidth logical canvas width
     * @param canvasHeight logical canvas height
     * @param visibleWidth visible viewport width
     * @param visibleHeight visible viewport height
     * @param padding viewport padding
     * @return fitted and centered transform
     */
    public static GuiCanvasTransform fit(int canvasWidth, int canvasHeight, int visibleWidth, int visibleHeight,
            int padding) {
        // A preferred scale of 1 means a canvas that is too large gets shrunk but one that fits is
        // never enlarged.
        return fit(canvasWidth, canvasHeight, visibleWidth, visibleHeight, padding, 1.0F);
    }

    /**
     * Fits a logical canvas inside the visible viewport without magnification
     * beyond the caller's preferred scale.
     *
     * @param canvasWidth logical canvas width
     * @param canvasHeight logical canvas height
     * @param visibleWidth visible viewport width
     * @param visibleHeight visible viewport height
     * @param padding viewport padding
     * @param preferredScale maximum pixel scale; must be positive
     * @return contained and centered transform
     */
    public static GuiCanvasTransform fit(int canvasWidth, int canvasHeight, int visibleWidth, int visibleHeight,
            int padding, float preferredScale) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw new IllegalArgumentException("Canvas dimensions must be positive");
        }
        if (!Float.isFinite(preferredScale) || preferredScale <= 0.0F) {
            throw new IllegalArgumentException("Preferred scale must be positive");
        }
        // Negative padding counts as zero, so it can never widen the usable area beyond the
        // viewport.
        int margin = Math.max(0, padding);
        // The Math.max(1, ...) floors keep the scale positive when padding leaves no room, so the
        // constructor never throws here; for example a 200x100 canvas in a 300x300 viewport with
        // padding 10 gives min(1.0, 280/200=1.4, 280/100=2.8) = 1.0.
        float scale = Math.min(preferredScale, Math.min(
                Math.max(1, visibleWidth - margin * 2) / (float) canvasWidth,
                Math.max(1, visibleHeight - margin * 2) / (float) canvasHeight));
        // Centering uses the full visible size, not the padded one; with the numbers above the
        // origin is round((300-200)/2) = 50, and the max(0, ...) pins an oversized canvas to the
        // top-left edge.
        return new GuiCanvasTransform(Math.max(0, Math.round((visibleWidth - canvasWidth * scale) / 2.0F)),
                Math.max(0, Math.round((visibleHeight - canvasHeight * scale) / 2.0F)), scale);
    }

    /**
     * Preserves zoom and moves the canvas to the desired screen position,
     * clamping it so the scaled canvas stays inside the padded viewport.
     *
     * @param desiredX desired canvas origin x coordinate
     * @param desiredY desired canvas origin y coordinate
     * @param canvasWidth logical canvas width
     * @param canvasHeight logical canvas height
     * @param visibleWidth visible viewport width
     * @param visibleHeight visible viewport height
     * @param padding viewport padding
     * @return transform at the clamped position
     */
    public GuiCanvasTransform positioned(int desiredX, int desiredY, int canvasWidth, int canvasHeight,
            int visibleWidth, int visibleHeight, int padding) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw new IllegalArgumentException("Canvas dimensions must be positive");
        }
        // ceil counts a partly covered pixel as whole, so the right edge fits; a 200-wide canvas
        // at scale 1.4 is 280 wide, which leaves maximumX = 300-280 = 20.
        int maximumX = Math.max(0, visibleWidth - (int) Math.ceil(canvasWidth * scale));
        int maximumY = Math.max(0, visibleHeight - (int) Math.ceil(canvasHeight * scale));
        int margin = Math.max(0, padding);
        // The edge is capped at half the slack so the lower clamp bound never exceeds the upper
        // one, because Math.clamp throws when min > max; padding 10 with maximumX 6 gives edge 3
        // and the range [3,3].
        int edgeX = Math.min(margin, maximumX / 2);
        int edgeY = Math.min(margin, maximumY / 2);
        return new GuiCanvasTransform(Math.clamp(desiredX, edgeX, maximumX - edgeX),
                Math.clamp(desiredY, edgeY, maximumY - edgeY), scale);
    }

    /** Converts a screen x coordinate to local canvas x coordinate. */
    public double localX(double screenX) { return (screenX - x) / scale; }

    /** Converts a screen y coordinate to local canvas y coordinate. */
    public double localY(double screenY) { return (screenY - y) / scale; }

    /** Converts a local canvas x coordinate to screen x coordinate. */
    public double screenX(double localX) { return x + localX * scale; }

    /** Converts a local canvas y coordinate to screen y coordinate. */
    public double screenY(double localY) { return y + localY * scale; }
}
