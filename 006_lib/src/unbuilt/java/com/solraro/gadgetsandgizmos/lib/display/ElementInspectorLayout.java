/*
 * Picks inspector offsets per element type and whether font controls and paired style columns
 * appear; null or unknown types get no font controls.
 */
package com.solraro.gadgetsandgizmos.lib.display;

public record ElementInspectorLayout(boolean hasFontControls, boolean pairedStyles,
                                     int fontSizeOffset, int colorOffset, int fontStyleOffset) {
    public static ElementInspectorLayout forType(String type) {
        return switch (type == null ? "" : type) {
            case "text" -> new ElementInspectorLayout(true, false, 49, 68, 128);
            case "value" -> new ElementInspectorLayout(true, false, 65, 84, 144);
            case "button", "toggle", "text_input" -> new ElementInspectorLayout(true, true, 49, 68, 128);
            default -> new ElementInspectorLayout(false, false, 49, 0, 128);
        };
    }

    public int colorLabelOffset(String key) {
        // Without font controls only BorderColor gets offset 46; every other key gets 0.
        return hasFontControls ? colorOffset : "BorderColor".equals(key) ? 46 : 0;
    }

    public int fontStyleWidth(int fullWidth) {
        // Paired styles split the width in two with an 8-unit gap, so 100 gives 46; the result is
        // at least 1.
        return Math.max(1, pairedStyles ? (fullWidth - 8) / 2 : fullWidth);
    }
}
