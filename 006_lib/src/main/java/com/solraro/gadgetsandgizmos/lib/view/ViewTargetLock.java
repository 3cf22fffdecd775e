package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a target lock and chooses the closest in-range target otherwise.
 */
public final class ViewTargetLock<K> {
	/**
	 * Null means no lock is held.
	 */
	private K key;

	/** Keeps the current lock if still in range, otherwise selects the nearest target. */
	@Nullable
	public Target<K> update(Vec3 origin, double range,
		Collection<Target<K>> visualTargets, Function<K, Target<K>> lockedTargetResolver) {
		return update(origin, range, () -> visualTargets, lockedTargetResolver);
	}

	/** Lazily resolves visual targets after lock validation has had an opportunity to reuse the current lock. */
	@Nullable
	public Target<K> update(Vec3 origin, double range,
		Supplier<? extends Collection<Target<K>>> visualTargets,
		Function<K, Target<K>> lockedTargetResolver) {
		return update(origin, range, visualTargets, lockedTargetResolver, true);
	}

	/** Selects a target, reusing the current lock only when {@code lockTarget} is set. */
	@Nullable
	public Target<K> update(Vec3 origin, double range,
		Collection<Target<K>> candidates, Function<K, Target<K>> lockedTargetResolver,
		boolean lockTarget) {
		return update(origin, range, () -> candidates, lockedTargetResolver, lockTarget);
	}

	/** Lazily selects a target, reusing the current lock only when {@code lockTarget} is set. */
	@Nullable
	public Target<K> update(Vec3 origin, double range,
		Supplier<? extends Collection<Target<K>>> candidates,
		Function<K, Target<K>> lockedTargetResolver,
		boolean lockTarget) {
		Target<K> locked = key == null ? null : lockedTargetResolver.apply(key);
		// A valid lock returns before the candidate supplier is invoked, so that collection is
		// never built in this case.
		if (lockTarget && inRange(locked, origin, range)) return locked;

		// Nearest first; on ties the previously locked key wins.
		Target<K> next = candidates.get().stream()
			.filter(candidate -> inRange(candidate, origin, range))
			.min(Comparator.<Target<K>>comparingDouble(candidate -> distanceSquared(origin, candidate.bounds()))
				.thenComparingInt(candidate -> Objects.equals(key, candidate.key()) ? 0 : 1))
			.orElse(null);
		// When nothing is in range, the lock is cleared rather than kept.
		key = next == null ? null : next.key();
		return next;
	}

	/** Drops the current lock. */
	public void clear() {
		key = null;
	}

	/** Returns the current locked key without resolving its target. */
	@Nullable
	public K key() {
		return key;
	}

	/** Calculates the closest distance from origin to a box; inside boxes have zero distance. */
	public static double distanceSquared(Vec3 origin, AABB bounds) {
		// Clamping the origin onto the box gives its nearest point; origin x=5 against box x 0..2
		// gives dx=3, contributing 9.
		double dx = origin.x - Math.clamp(origin.x, bounds.minX, bounds.maxX);
		double dy = origin.y - Math.clamp(origin.y, bounds.minY, bounds.maxY);
		double dz = origin.z - Math.clamp(origin.z, bounds.minZ, bounds.maxZ);
		return dx * dx + dy * dy + dz * dz;
	}

	private static boolean inRange(@Nullable Target<?> target, Vec3 origin, double range) {
		// A non-finite or non-positive range accepts nothing; squares are compared, so range 4
		// admits distanceSquared up to 16.
		return target != null && Double.isFinite(range) && range > 0.0
			&& distanceSquared(origin, target.bounds()) <= range * range;
	}

	/** A selectable world target and the collision box used for range ordering. */
	public record Target<K>(K key, AABB bounds) {
		/**
		 * Key and bounds must be non-null because selection orders by bounds and compares keys.
		 */
		public Target {
			Objects.requireNonNull(key);
			Objects.requireNonNull(bounds);
		}
	}
}
