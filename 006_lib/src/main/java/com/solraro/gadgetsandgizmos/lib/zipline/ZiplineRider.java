/*
 * Callbacks a rider receives when it attaches, detaches, and moves between positions.
 */
package com.solraro.gadgetsandgizmos.lib.zipline;

import net.minecraft.world.phys.Vec3;

public interface ZiplineRider {
	void ziplineAttached();

	void ziplineDetached();

	void ziplineMoved(Vec3 previousPosition, Vec3 currentPosition);
}
