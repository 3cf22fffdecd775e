/*
 * Picks inspector offsets and flags from a control type string, and derives colour label offset,
 * text-wrap availability and font style width from them.
 */
package com.solraro.gadgetsandgizmos.lib.display;

/** Control-type-aware positions used by the Display Preview inspector. */
public record ElementInspectorLayout(
	boolean hasFontControls,
	boolean pairedStyles,
	int fontSizeOffset,
	int colorOffset,
	int fontStyleOffset
) {

	public static ElementInspectorLayout forType(String type) {
		// A null type is treated as an empty string and so falls to the default layout.
		return switch (type == null ? "" : type) {
			case "text" -> new ElementInspectorLayout(true, false, 49, 68, 128);
			case "button", "toggle", "text_input", "dropdown" ->
				new ElementInspectorLayout(true, true, 49, 68, 128);
			case "value" -> new ElementInspectorLayout(true, false, 65, 84, 144);
			default -> new ElementInspectorLayout(false, false, 49, 0, 128);
		};
	}

	public int colorLabelOffset(String key) {
		// Without font controls, only the "BorderColor" key gets an offset (46), and other keys
		// get 0.
		return hasFontControls ? colorOffset : "BorderColor".equals(key) ? 46 : 0;
	}

	public boolean hasTextWrap() {
		return hasFontControls && !pairedStyles;
	}

	public int fontStyleWidth(int contentWidth) {
		// Example: contentWidth 100 with paired styles or text wrap gives (100 - 8) / 2 = 46.
		// Otherwise the full width is used, and the result is never below 1.
		return Math.max(1, pairedStyles || hasTextWrap() ? (contentWidth - 8) / 2 : contentWidth);
	}
}
