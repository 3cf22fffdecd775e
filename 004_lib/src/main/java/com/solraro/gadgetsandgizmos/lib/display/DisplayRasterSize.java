/*
 * The pixel size an offscreen display frame is drawn at. fit scales a source size down, keeping its
 * aspect ratio, until it lies within a bound; a size already inside the bound stays as it is.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/** Pixel width and height of an offscreen display raster. */
public record DisplayRasterSize(int width, int height) {
    /**
     * Both results are at least 1 pixel. For example 1920 by 1080 in a 768 by 512 bound gives 768
     * by 432, and 800 by 600 gives 683 by 512.
     */
    public static DisplayRasterSize fit(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0)
            throw new IllegalArgumentException("Raster dimensions must be positive");
        double scale = Math.min(1.0, Math.min(maxWidth / (double) width, maxHeight / (double) height));
        return new DisplayRasterSize(Math.max(1, Math.min(maxWidth, (int) Math.round(width * scale))),
                Math.max(1, Math.min(maxHeight, (int) Math.round(height * scale))));
    }
}
