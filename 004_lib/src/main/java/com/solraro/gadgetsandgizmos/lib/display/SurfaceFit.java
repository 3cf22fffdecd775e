/*
 * Computes where a source presentation lands on a target surface and maps surface points back into
 * normalized source coordinates. fit computes the placement once, and point reuses its offset and
 * fitted size for hit tests.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/** Maps a source presentation space onto a physical surface, optionally preserving aspect ratio. */
public record SurfaceFit(double x, double y, double width, double height, double scaleX, double scaleY) {
    public static SurfaceFit fit(double sourceWidth, double sourceHeight, double width, double height, boolean preserveAspect) {
        if (!Double.isFinite(sourceWidth) || !Double.isFinite(sourceHeight) || !Double.isFinite(width)
                || !Double.isFinite(height) || sourceWidth <= 0 || sourceHeight <= 0 || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Surface dimensions must be positive and finite");
        double scaleX = width / sourceWidth;
        double scaleY = height / sourceHeight;
        // With the aspect ratio preserved, the smaller scale wins and the result is centred. For
        // example, 320 by 180 onto 100 by 100 gives scale 0.3125, a size of 100 by 56.25 and a y
        // offset of 21.875.
        if (preserveAspect) scaleX = scaleY = Math.min(scaleX, scaleY);
        double fittedWidth = sourceWidth * scaleX;
        double fittedHeight = sourceHeight * scaleY;
        return new SurfaceFit((width - fittedWidth) / 2, (height - fittedHeight) / 2, fittedWidth, fittedHeight, scaleX, scaleY);
    }

    public double[] point(double px, double py) {
        if (!Double.isFinite(px) || !Double.isFinite(py)) return null;
        double sx = (px - x) / width;
        double sy = (py - y) / height;
        // The range is half-open, so a point exactly on the right or bottom edge returns null.
        return sx < 0 || sx >= 1 || sy < 0 || sy >= 1 ? null : new double[] {sx, sy};
    }
}
