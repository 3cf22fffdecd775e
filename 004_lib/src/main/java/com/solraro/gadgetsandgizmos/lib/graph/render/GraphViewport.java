/*
 * Converts between graph and screen coordinates as an immutable value. Callers derive new
 * viewports from it rather than changing it. Screen position is origin plus pan plus graph times
 * zoom, and graphX and graphY invert that exactly. Callout layouts depend on these conversions for
 * hit-testing, overlap tests and clamping.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

/**
 * Maps graph-space coordinates to on-screen coordinates for a given canvas origin,
 * pan offset and zoom factor. Pan and zoom changes go through
 * {@link #zoomAt}/{@link #panBy}/{@link #centerOn}, each returning a new viewport.
 */
public record GraphViewport(
        double originX,
        double originY,
        double panX,
        double panY,
        double zoom
) {
    public GraphViewport {
        // The floor keeps the divisions in graphX, graphY and graphDistance away from zero and
        // keeps the scale positive.
        zoom = Math.max(0.0001, zoom);
    }

    public double screenX(double graphX) {
        return originX + panX + (graphX * zoom);
    }

    public double screenY(double graphY) {
        return originY + panY + (graphY * zoom);
    }

    public double graphX(double screenX) {
        return (screenX - originX - panX) / zoom;
    }

    public double graphY(double screenY) {
        return (screenY - originY - panY) / zoom;
    }

    /**
     * Pans this viewport so the point at the given graph-space coordinate is centered
     * within a canvas of the given size, relative to the origin.
     */
    public GraphViewport centerOn(double graphX, double graphY, double canvasWidth, double canvasHeight) {
        // Example: with zoom 2, graphX 10 and canvasWidth 400, panX is 180, so screenX(10) is
        // originX + 200, the canvas middle.
        return new GraphViewport(originX, originY, canvasWidth / 2.0 - graphX * zoom, canvasHeight / 2.0 - graphY * zoom, zoom);
    }

    public double graphDistance(double screenPixels) {
        return screenPixels / zoom;
    }

    /**
     * Returns a copy whose graph coordinate under a screen coordinate is unchanged by zooming.
     */
    public GraphViewport zoomAt(double screenX, double screenY, double nextZoom) {
        double clampedZoom = Math.max(0.0001, nextZoom);
        // graphX and graphY here still use the old zoom, which is what keeps the point under the
        // cursor in place.
        return new GraphViewport(originX, originY, screenX - originX - graphX(screenX) * clampedZoom, screenY - originY - graphY(screenY) * clampedZoom, clampedZoom);
    }

    public GraphViewport panBy(double screenDeltaX, double screenDeltaY) {
        return new GraphViewport(originX, originY, panX + screenDeltaX, panY + screenDeltaY, zoom);
    }

    public static double snapCoordinate(double coordinate, double gridStep) {
        if (!Double.isFinite(gridStep) || gridStep <= 0) throw new IllegalArgumentException("Grid step must be positive");
        // Example: with step 5, 7 becomes 5 and 7.5 becomes 10, because Math.round rounds halves
        // up; -7.5 becomes -5.
        return Math.round(coordinate / gridStep) * gridStep;
    }
}
