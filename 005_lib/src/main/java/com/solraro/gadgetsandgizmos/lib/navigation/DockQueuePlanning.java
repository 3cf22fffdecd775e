/*
 * Places the waiting spot of a given queue position outward from a route's entry, on the
 * horizontal line running from the second control point through the first and beyond, raised by
 * the bottom clearance.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class DockQueuePlanning {
	private DockQueuePlanning() {}

	public static Vec3 behindEntrance(final List<Vec3> controls, final int position, final double radius,
			final double spacing, final double bottomClearance) {
		if (controls == null || controls.size() < 2)
			throw new IllegalArgumentException("A queue entrance needs a directed route");
		final Vec3 entry = controls.getFirst();
		final Vec3 tangent = entry.subtract(controls.get(1));
		Vec3 outward = new Vec3(tangent.x, 0.0, tangent.z).normalize();
		// A vertical first leg has no horizontal direction, so +Z is used.
		if (outward.lengthSqr() < 1.0e-8)
			outward = new Vec3(0.0, 0.0, 1.0);
		// Example: radius 3 and spacing 5 give a separation of max(8, 10, 5) = 10, so position 2
		// waits 3 + 2 + 10 × 2 = 25 units out. Position 0 is treated as 1.
		final double separation = Math.max(8.0, Math.max(radius * 2.0 + 4.0, spacing));
		return entry.add(outward.scale(Math.max(0.0, radius) + 2.0 + separation * Math.max(1, position)))
				.add(0.0, Math.max(0.0, bottomClearance), 0.0);
	}
}
