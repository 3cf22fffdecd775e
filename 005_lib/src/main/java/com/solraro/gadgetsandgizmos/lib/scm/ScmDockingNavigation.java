/*
 * Builds the parameter maps for a docking movement command and decides when alignment and entry
 * transit apply. targetParameters supplies the position and, when aligning, the facing and up
 * vectors. movementParameters adds either capture settings or normal entry settings on top of
 * that, and cruiseParameters rewrites only the speed keys of an existing map. Every returned map
 * is an unmodifiable copy, so callers must copy it again before adding keys.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Docking navigation helpers that build movement command parameters. */
public final class ScmDockingNavigation {
	public static final double ENTRY_TOLERANCE = 0.25D;
	public static final double CAPTURE_TOLERANCE = 0.18D;
	public static final double CAPTURE_SPEED = 1.0D;

	private ScmDockingNavigation() {}

	public static Map<String, Double> movementParameters(
			Vec3 target,
			Vec3 orientation,
			Vec3 up,
			boolean align,
			boolean capture,
			double throttle,
			double captureSpeed,
			double entryTolerance) {
		// The target map is unmodifiable, so it is copied into a mutable map before the speed and
		// tolerance keys are added.
		var parameters = new LinkedHashMap<>(targetParameters(target, orientation, up, align));
		if (capture) {
			// Only the capture speed is clamped to [0, 1], so 1.5 becomes 1.0 and -0.2 becomes
			// 0.0. Throttle passes through unchanged, and this branch sets no speed_fraction key.
			parameters.put("speed", Math.max(0.0D, Math.min(1.0D, captureSpeed)));
			parameters.put("drive_throttle", throttle);
			parameters.put("tolerance", CAPTURE_TOLERANCE);
			parameters.put("avoid_collisions", 0.0D);
		} else {
			parameters.put("speed", throttle);
			parameters.put("speed_fraction", 1.0D);
			parameters.put("drive_throttle", throttle);
			parameters.put("tolerance", entryTolerance);
			parameters.put("avoid_collisions", 1.0D);
		}
		return Map.copyOf(parameters);
	}

	/**
	 * Keeps the target, tolerance and avoid_collisions entries of the given map and overwrites
	 * only the three speed keys, so a capture map keeps tolerance 0.18 and collision avoidance
	 * off.
	 */
	public static Map<String, Double> cruiseParameters(Map<String, Double> parameters, double throttle) {
		var copy = new LinkedHashMap<>(parameters);
		copy.put("speed", throttle);
		copy.put("speed_fraction", 1.0D);
		copy.put("drive_throttle", throttle);
		return Map.copyOf(copy);
	}

	/** Alignment starts within twice the docking radius of the entry, clamped to 8..64 blocks. */
	public static boolean alignAtEntry(Vec3 shipCenter, Vec3 entryCenter, double dockingRadius) {
		// A radius of 10 gives 20 blocks, a radius of 2 gives 8 and a radius of 50 gives 64. NaN
		// or infinite radii fall back to 8. Squared distances are compared, so no square root is
		// needed.
		double alignDistance = Math.clamp(Double.isFinite(dockingRadius) ? dockingRadius * 2.0D : 8.0D, 8.0D, 64.0D);
		return shipCenter.distanceToSqr(entryCenter) <= alignDistance * alignDistance;
	}

	public static Map<String, Double> targetParameters(
			Vec3 target, Vec3 orientation, Vec3 up, boolean align) {
		var parameters = new LinkedHashMap<String, Double>();
		parameters.put("x", target.x);
		parameters.put("y", target.y);
		parameters.put("z", target.z);
		if (align) {
			// The target direction is the negated orientation, while the up vector is passed as
			// given.
			parameters.put("target_direction_x", -orientation.x);
			parameters.put("target_direction_y", -orientation.y);
			parameters.put("target_direction_z", -orientation.z);
			parameters.put("target_up_x", up.x);
			parameters.put("target_up_y", up.y);
			parameters.put("target_up_z", up.z);
		}
		return Map.copyOf(parameters);
	}

	public static boolean entryTransitReached(boolean commandComplete, boolean entryOverlaps) {
		return commandComplete || entryOverlaps;
	}
}
