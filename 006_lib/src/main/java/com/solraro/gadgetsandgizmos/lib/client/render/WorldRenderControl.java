package com.solraro.gadgetsandgizmos.lib.client.render;

/** Lets a screen suppress world rendering that would otherwise be requested behind it. */
public interface WorldRenderControl {
	boolean suppressWorldRendering();

	/**
	 * Screens can only veto; they never enable rendering that vanillaAllows forbids. Other
	 * screens, including null, defer to vanillaAllows.
	 */
	static boolean shouldRenderWorld(boolean vanillaAllows, Object screen) {
		return vanillaAllows
				&& !(screen instanceof WorldRenderControl control && control.suppressWorldRendering());
	}
}
