package com.solraro.gadgetsandgizmos.lib.client.ui;

/** Colour tokens for help modal rendering; no behaviour is stored here. */
public record HelpModalStyle(int background, int panel, int border, int text, int muted, int accent) {
	/**
	 * The colours are ARGB with full alpha, in the order background, panel, border, text, muted,
	 * accent.
	 */
	public static final HelpModalStyle DEFAULT = new HelpModalStyle(
		0xFF131923, 0xFF1C2633, 0xFF415264, 0xFFE8EDF2, 0xFF9AABBD, 0xFF71C9EE);
}
