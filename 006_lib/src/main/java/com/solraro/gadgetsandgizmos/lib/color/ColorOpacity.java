/*
 * Reads and replaces the alpha byte of packed ARGB colors, keeping the RGB bits as they are.
 */
package com.solraro.gadgetsandgizmos.lib.color;

/** ARGB integer helpers for opacity. */
public final class ColorOpacity {
  private ColorOpacity() {}

  public static float opacity(int color) {
    return ((color >>> 24) & 0xFF) / 255.0F;
  }

  public static int withOpacity(int color, float opacity) {
    // NaN or infinite opacity becomes fully transparent, and 0.5 rounds to alpha 128.
    float value = Float.isFinite(opacity) ? Math.clamp(opacity, 0.0F, 1.0F) : 0.0F;
    return (Math.round(value * 255.0F) << 24) | (color & 0x00FFFFFF);
  }
}
