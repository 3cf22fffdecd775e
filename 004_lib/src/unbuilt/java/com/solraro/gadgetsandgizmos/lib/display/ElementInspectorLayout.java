/*
 * Maps an element type to its inspector row offsets. Text and value elements have font controls,
 * while button-like elements also pair their style controls. Any other type, including null, has
 * no font controls.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/// Inspector row offsets for each element type.
public record ElementInspectorLayout(boolean hasFontControls, boolean pairedStyles, int fontSizeOffset, int colorOffset, int fontStyleOffset) {
  public static ElementInspectorLayout forType(String type) {
    return switch (type == null ? "" : type) {
      case "text" -> new ElementInspectorLayout(true, false, 49, 68, 128);
      case "button", "toggle", "text_input", "dropdown" -> new ElementInspectorLayout(true, true, 49, 68, 128);
      case "value" -> new ElementInspectorLayout(true, false, 65, 84, 144);
      default -> new ElementInspectorLayout(false, false, 49, 0, 128);
    };
  }

  public int colorLabelOffset(String key) {
    // Without font controls, only the "BorderColor" label gets offset 46; every other key gets 0.
    return hasFontControls ? colorOffset : "BorderColor".equals(key) ? 46 : 0;
  }

  /**
   * Paired styles split the width into two columns with an 8-pixel gap, so contentWidth 100 gives
   * 46; the result is never below 1.
   */
  public int fontStyleWidth(int contentWidth) {
    return Math.max(1, pairedStyles ? (contentWidth - 8) / 2 : contentWidth);
  }
}
