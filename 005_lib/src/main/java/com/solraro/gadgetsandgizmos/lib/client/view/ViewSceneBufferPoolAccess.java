/*
 * Declares one no-argument hook, gadgetsngizmos$closeViewPool, for implementers to supply.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

public interface ViewSceneBufferPoolAccess {
	void gadgetsngizmos$closeViewPool();
}
