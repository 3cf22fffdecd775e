/*
 * Places a fixed-size callout box in graph space and answers screen-space questions about it
 * through a GraphViewport. Screen points are converted into graph space for hit-testing. Graph
 * corners are converted to screen space for overlap tests. Screen bounds are converted back to
 * graph space when clamping.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

/**
 * A rectangle of integer {@link #width} and {@link #height} anchored in graph space at
 * {@code [x, y]} and extending rightward and downward from there. Supports hit-testing,
 * screen-space intersection checks and clamping into a screen-space rectangle.
 */
public record GraphCalloutLayout(
        double x,
        double y,
        int width,
        int height
) {
    public GraphCalloutLayout {
        // The width and height must be positive, since fitWithin and the overlap checks assume the
        // right and bottom edges lie past the anchor.
        if (!Double.isFinite(x) || !Double.isFinite(y) || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid graph callout bounds");
        }
    }

    /**
     * Places the callout horizontally centered over a node of the given width, with a
     * 10-unit gap above the node's top edge.
     */
    public static GraphCalloutLayout above(double graphX, double graphY, double nodeWidth, int width, int height) {
        // Example: with a node width of 100 and a callout width of 60, x is graphX + 20; y is set
        // so the callout's bottom sits 10 units above graphY.
        return new GraphCalloutLayout(graphX + (nodeWidth - width) / 2.0, graphY - height - 10, width, height);
    }

    public boolean contains(GraphViewport viewport, double screenX, double screenY) {
        double localX = viewport.graphX(screenX) - x;
        double localY = viewport.graphY(screenY) - y;
        // The box is half-open, so a point exactly on the right or bottom edge is outside.
        return localX >= 0 && localX < width && localY >= 0 && localY < height;
    }

    public boolean intersects(GraphViewport viewport, double left, double top, double right, double bottom) {
        // The strict comparisons mean boxes that only share an edge do not intersect.
        return viewport.screenX(x) < right
                && viewport.screenX(x + width) > left
                && viewport.screenY(y) < bottom
                && viewport.screenY(y + height) > top;
    }

    /**
     * Returns a copy translated the minimum distance needed to keep the whole rectangle inside
     * the requested screen-space rectangle, favouring the top-left edge when it does not fit.
     */
    public GraphCalloutLayout fitWithin(GraphViewport viewport, double left, double top, double right, double bottom) {
        double minX = viewport.graphX(left);
        double minY = viewport.graphY(top);
        return new GraphCalloutLayout(
                Math.clamp(x, minX, Math.max(minX, viewport.graphX(right) - width)),
                Math.clamp(y, minY, Math.max(minY, viewport.graphY(bottom) - height)),
                width,
                height
        );
    }
}
