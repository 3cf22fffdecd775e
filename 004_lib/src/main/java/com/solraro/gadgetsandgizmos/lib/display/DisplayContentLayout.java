/*
 * Converts a rectangle in canvas units into one surface's pixels, and maps a surface pixel back to
 * normalized coordinates within the rotated and scaled content.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/// Immutable mapping between display canvas coordinates and one surface's content-local pixels.
public record DisplayContentLayout(float x, float y, int width, int height, float scale, float rotation) {
  public static DisplayContentLayout resolve(
      double x, double y, double width, double height,
      double scale, double rotation, double canvasWidth, double canvasHeight,
      int surfaceWidth, int surfaceHeight
  ) {
    // Each value scales by surface/canvas size: with canvas width 200 and surface width 100, x 50
    // becomes 25. Width and height are at least 1, and scale is clamped to 0.01..100.
    return new DisplayContentLayout(
        (float) ((x / canvasWidth) * surfaceWidth),
        (float) ((y / canvasHeight) * surfaceHeight),
        Math.max(1, (int) Math.round((width / canvasWidth) * surfaceWidth)),
        Math.max(1, (int) Math.round((height / canvasHeight) * surfaceHeight)),
        (float) Math.clamp(scale, 0.01, 100),
        (float) rotation
    );
  }

  /// Layout that fills the whole surface at scale 1 without rotation.
  public static DisplayContentLayout fill(int width, int height) {
    return new DisplayContentLayout(0, 0, Math.max(1, width), Math.max(1, height), 1, 0);
  }

  /// Returns normalized content-local coordinates, or null where the content is not covered.
  public double[] point(double pixelX, double pixelY) {
    if (!Double.isFinite(pixelX) || !Double.isFinite(pixelY)) return null;
    // The pixel is rotated about the content centre by rotation degrees, then divided by scale.
    // The result is kept only if it lies in [0, width) × [0, height), and is returned as fractions
    // of width and height.
    double centerX = x + width * 0.5;
    double centerY = y + height * 0.5;
    double dx = pixelX - centerX;
    double dy = pixelY - centerY;
    double angle = Math.toRadians(rotation);
    double cosine = Math.cos(angle);
    double sine = Math.sin(angle);
    double localX = (dx * cosine + dy * sine) / scale + width * 0.5;
    double localY = (-dx * sine + dy * cosine) / scale + height * 0.5;
    if (localX < 0 || localX >= width || localY < 0 || localY >= height) return null;
    return new double[]{localX / width, localY / height};
  }
}
