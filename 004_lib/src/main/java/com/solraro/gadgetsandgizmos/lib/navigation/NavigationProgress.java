/*
 * Records a navigation target with its remaining distance and estimated arrival time, and
 * estimates that time from a motion profile: accelerate toward a capped speed, cruise, then brake
 * to a stop at the finish distance. An estimate of -1 means none is possible, and a missing target
 * means navigation is inactive.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Remaining distance and estimated time to a navigation target; inactive when there is no target. */
public record NavigationProgress(@Nullable Vec3 target, double remainingDistance, long etaSeconds) {
	/**
	 * Uses the same -1 arrival time that estimateSeconds returns when it cannot estimate, so
	 * callers can treat both the same way.
	 */
	public static final NavigationProgress INACTIVE = new NavigationProgress(null, 0.0, -1L);

	public boolean active() {
		return target != null;
	}

	public @Nullable Vec3 target() {
		return target;
	}

	/** Estimates arrival time in whole seconds from the remaining distance, the current and
	 * requested speed and the acceleration and braking limits. Returns -1 when no estimate
	 * is possible and 0 when already within the finish distance. */
	public static long estimateSeconds(double remainingDistance, double finishDistance, double linearSpeed, double maxSpeed,
			double acceleration, double braking) {
		if (!Double.isFinite(remainingDistance) || !Double.isFinite(finishDistance)
				|| remainingDistance < 0.0) return -1L;
		// Travel stops at the finish distance. For example, 12 remaining with a finish distance of
		// 2 gives 10 to travel; a negative finish distance counts as 0.
		double travel = Math.max(0.0, remainingDistance - Math.max(0.0, finishDistance));
		if (travel <= 1.0E-6) return 0L;
		if (!Double.isFinite(linearSpeed) || !Double.isFinite(maxSpeed)) return -1L;
		double v = Math.max(0.0, linearSpeed);
		double baseline = Math.max(0.0, maxSpeed);
		if (baseline <= 1.0E-6) return -1L;
		if (!Double.isFinite(acceleration) || !Double.isFinite(braking)
				|| acceleration <= 1.0E-6 || braking <= 1.0E-6)
			return seconds(travel / (v > 1.0E-6 ? v : baseline));
		double stopDistance = v * v / (2.0 * braking);
		// When braking from the current speed already covers the travel, the time is distance over
		// the average of the current and final speeds.
		if (travel <= stopDistance)
			return seconds(2.0 * travel / (v + Math.sqrt(Math.max(0.0, v * v - 2.0 * braking * travel))));
		// Peak speed from accelerating and then braking over exactly this travel, capped at the
		// larger of the current and requested speeds. For example, speed 0, both limits 1 and
		// travel 10 give a peak of √10 ≈ 3.16, 5 accelerating, 5 braking and no cruise, for 6.32
		// s, reported as 7.
		double reachableSpeed = Math.min(Math.sqrt((2.0 * acceleration * braking * travel + braking * v * v)
			/ (acceleration + braking)), Math.max(v, baseline));
		double acceleratingDistance = Math.max(0.0, reachableSpeed * reachableSpeed - v * v) / (2.0 * acceleration);
		double brakingDistance = reachableSpeed * reachableSpeed / (2.0 * braking);
		double cruiseDistance = Math.max(0.0, travel - acceleratingDistance - brakingDistance);
		return seconds(Math.max(0.0, reachableSpeed - v) / acceleration + cruiseDistance / reachableSpeed
			+ reachableSpeed / braking);
	}

	private static long seconds(double value) {
		// Rounds up so that any positive time reports at least one second.
		return Double.isFinite(value) ? Math.max(1L, (long) Math.ceil(value)) : -1L;
	}
}
