package com.solraro.gadgetsandgizmos.lib.client.render;

/** Object-owned nameplate policy, applied by {@link NameplateVisibilityEvents}. */
public interface NameplateVisibility {
	/**
	 * Returning false makes NameplateVisibilityEvents force the entity's nameplate hidden.
	 */
	boolean isNameplateVisible();
}
