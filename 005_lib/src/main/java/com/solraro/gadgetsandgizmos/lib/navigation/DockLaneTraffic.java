/*
 * Tells whether two dock routes can run at the same time: each route is cut by
 * DockTrafficGeometry.routePrefix at 16.0 and tested against the other with both hulls.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DockLaneTraffic {
	private DockLaneTraffic() {}

	public static boolean independent(final List<Vec3> first, final List<AABB> firstHull, final List<Vec3> second,
			final List<AABB> secondHull) {
		// Any empty route or hull counts as dependent, so the answer is then always false.
		return !first.isEmpty() && !second.isEmpty() && !firstHull.isEmpty() && !secondHull.isEmpty()
				&& !DockTrafficGeometry.routesConflict(DockTrafficGeometry.routePrefix(first, 16.0), firstHull,
				DockTrafficGeometry.routePrefix(second, 16.0), secondHull);
	}
}
