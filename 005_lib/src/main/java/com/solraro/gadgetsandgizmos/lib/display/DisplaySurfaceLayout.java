/*
 * Holds shared display sizing constants, the selectable content modes, and the rule for when a
 * surface draws an opaque background.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.List;

/** Shared resolution and content choices for contiguous display surfaces. */
public final class DisplaySurfaceLayout {

	public static final int PIXELS_PER_BLOCK = 96;
	public static final int BORDER_PIXELS = 12;
	public static final int TASKBAR_PIXELS = 14;
	public static final String AUTO = "auto";
	public static final List<String> MODES = List.of(
		AUTO,
		"acc_widgets",
		"acc_graph",
		"acc_plotter",
		"ship_information",
		"external",
		"display_link",
		"advanced_data_link"
	);

	private DisplaySurfaceLayout() {}

	/**
	 * Only the "compute" state, and the "graph" state in "widgets" mode, give false; every other
	 * pair, including nulls, gives true.
	 */
	public static boolean opaqueBackground(String state, String mode) {
		return !"compute".equals(state)
			&& (!"graph".equals(state) || !"widgets".equals(mode));
	}
}
