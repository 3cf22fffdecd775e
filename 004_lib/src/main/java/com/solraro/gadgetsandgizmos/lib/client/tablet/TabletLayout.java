/*
 * A fixed logical canvas (e.g. 320x180) that tablet screens author their rectangles in, and the
 * mapping of that canvas onto a real screen area: stretch fills the area (each axis scaled on its
 * own), fit keeps the aspect ratio and centres the canvas, and project turns a canvas rectangle
 * into screen pixels for given Bounds.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

public record TabletLayout(int logicalWidth, int logicalHeight) {
    public TabletLayout {
        if (logicalWidth <= 0 || logicalHeight <= 0) {
            throw new IllegalArgumentException("Tablet canvas dimensions must be positive");
        }
    }

    /** A rectangle in whole units: left/top corner and size; contains() is half-open. */
    public record Rect(int left, int top, int width, int height) {
        public int right() { return left + width; }
        public int bottom() { return top + height; }

        public boolean contains(double x, double y) {
            return x >= left && y >= top && x < left + width && y < top + height;
        }
    }

    /** Where the canvas lands on screen: its screen rectangle and the canvas-to-screen scales. */
    public record Bounds(int left, int top, int width, int height, double scaleX, double scaleY) {
        public boolean contains(double x, double y) {
            return x >= left && y >= top && x < left + width && y < top + height;
        }
    }

    /** Stretches the canvas over the whole area; the two scales differ when the aspect ratios do. */
    public Bounds stretch(int left, int top, int width, int height) {
        return new Bounds(left, top, width, height, width / (double) logicalWidth, height / (double) logicalHeight);
    }

    /**
     * Scales the canvas uniformly to the largest size that fits the area and centres it there; e.g.
     * 320x180 in a 400x400 area gives scale 1.25, a 400x225 view at (0, 87).
     */
    public Bounds fit(int left, int top, int width, int height) {
        double scale = Math.min(width / (double) logicalWidth, height / (double) logicalHeight);
        int viewWidth = Math.max(1, (int) Math.round(logicalWidth * scale));
        int viewHeight = Math.max(1, (int) Math.round(logicalHeight * scale));
        return new Bounds(left + (width - viewWidth) / 2, top + (height - viewHeight) / 2, viewWidth, viewHeight, scale, scale);
    }

    /**
     * Maps a canvas rectangle to screen pixels; both edges are rounded, so neighbouring rectangles
     * stay flush after scaling.
     */
    public Rect project(Bounds bounds, Rect rect) {
        int x0 = bounds.left() + (int) Math.round(rect.left() * bounds.scaleX());
        int y0 = bounds.top() + (int) Math.round(rect.top() * bounds.scaleY());
        int x1 = bounds.left() + (int) Math.round((rect.left() + rect.width()) * bounds.scaleX());
        int y1 = bounds.top() + (int) Math.round((rect.top() + rect.height()) * bounds.scaleY());
        return new Rect(x0, y0, x1 - x0, y1 - y0);
    }
}
