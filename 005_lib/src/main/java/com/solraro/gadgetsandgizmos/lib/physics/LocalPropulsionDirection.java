/*
 * Implemented by thrust components to report the direction they push in, expressed in their own
 * local frame.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import net.minecraft.world.phys.Vec3;

public interface LocalPropulsionDirection {
	/** Return the local direction of this component's thrust. */
	Vec3 getLocalThrustDirection();
}
