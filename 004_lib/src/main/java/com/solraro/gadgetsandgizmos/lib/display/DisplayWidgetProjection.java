/*
 * Geometry of widget elements on a canvas: integer element bounds, points, fitting bounds inside
 * the canvas, the largest scale at which a rotated element stays inside it, and mapping a canvas
 * point into element-local coordinates (the inverse of WidgetElementLayout.Element.project).
 */
package com.solraro.gadgetsandgizmos.lib.display;

public final class DisplayWidgetProjection {
    public record Bounds(int x, int y, int width, int height) {}

    /** A point in an element's local coordinates (0..width, 0..height inside it). */
    public record Point(double x, double y) {
        public boolean isInside(Bounds bounds) {
            return x >= 0 && y >= 0 && x <= bounds.width() && y <= bounds.height();
        }

        /** 0 at the element's left edge, 1 at its right. */
        public double horizontalFraction(Bounds bounds) {
            return bounds.width() <= 0 ? 0 : x / bounds.width();
        }

        /** 0 at the element's top edge, 1 at its bottom. */
        public double verticalFraction(Bounds bounds) {
            return bounds.height() <= 0 ? 0 : y / bounds.height();
        }
    }

    private DisplayWidgetProjection() {}

    /** Shrinks the size to the canvas (at least 1) and moves the bounds so they lie inside it. */
    public static Bounds fit(int x, int y, int width, int height, int canvasWidth, int canvasHeight) {
        int w = Math.clamp(width, 1, Math.max(1, canvasWidth));
        int h = Math.clamp(height, 1, Math.max(1, canvasHeight));
        return new Bounds(Math.clamp(x, 0, Math.max(0, canvasWidth - w)), Math.clamp(y, 0, Math.max(0, canvasHeight - h)), w, h);
    }

    /**
     * The largest scale at which the bounds, scaled and rotated by rotation degrees about their
     * centre, keep their rotated box inside the canvas.
     */
    public static double maximumScale(Bounds bounds, int canvasWidth, int canvasHeight, double rotation) {
        double radians = Math.toRadians(rotation);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // Half extents of the rotated box at scale 1.
        double halfWidth = (bounds.width() * cos + bounds.height() * sin) / 2.0;
        double halfHeight = (bounds.width() * sin + bounds.height() * cos) / 2.0;
        double centreX = bounds.x() + bounds.width() / 2.0;
        double centreY = bounds.y() + bounds.height() / 2.0;
        double roomX = Math.min(centreX, canvasWidth - centreX);
        double roomY = Math.min(centreY, canvasHeight - centreY);
        double scale = Math.min(halfWidth <= 0 ? Double.MAX_VALUE : roomX / halfWidth,
                halfHeight <= 0 ? Double.MAX_VALUE : roomY / halfHeight);
        return Math.max(0.0, scale);
    }

    /** Maps a canvas point into the element's local coordinates. */
    public static Point unproject(Bounds bounds, double x, double y, double scale, double rotation) {
        double dx = x - bounds.x() - bounds.width() * 0.5;
        double dy = y - bounds.y() - bounds.height() * 0.5;
        double radians = Math.toRadians(rotation);
        double localX = dx * Math.cos(radians) + dy * Math.sin(radians);
        double localY = -dx * Math.sin(radians) + dy * Math.cos(radians);
        return new Point(localX / scale + bounds.width() * 0.5, localY / scale + bounds.height() * 0.5);
    }
}
