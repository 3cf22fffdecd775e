/*
 * Maps graph coordinates to screen ones as origin plus pan plus graph times zoom, and the inverse
 * methods divide by zoom; centerOn returns a new viewport rather than changing this one.
 */
package com.solraro.gadgetsandgizmos.lib.graph.render;

/**
 * The pan/zoom mapping between graph and screen coordinates, kept as a pure
 * value. Zoom is kept strictly positive.
 */
public record GraphViewport(double originX, double originY, double panX, double panY,
                            double zoom) {

    public GraphViewport {
        // A floor of 0.0001 keeps the inverse methods and graphDistance from dividing by zero or a
        // negative.
        zoom = Math.max(0.0001, zoom);
    }

    public double screenX(double graphX) {
        return originX + panX + graphX * zoom;
    }

    public double screenY(double graphY) {
        return originY + panY + graphY * zoom;
    }

    public double graphX(double screenX) {
        return (screenX - originX - panX) / zoom;
    }

    public double graphY(double screenY) {
        return (screenY - originY - panY) / zoom;
    }

    public GraphViewport centerOn(double graphX, double graphY, double canvasWidth,
                                  double canvasHeight) {
        // Pan puts the point at the canvas centre, measured from the origin; width 200, graphX 10
        // and zoom 2 give panX 80.
        double nextX = canvasWidth / 2.0D - graphX * zoom;
        double nextY = canvasHeight / 2.0D - graphY * zoom;
        return new GraphViewport(originX, originY, nextX, nextY, zoom);
    }

    public double graphDistance(double pixels) {
        return pixels / zoom;
    }
}
