/*
 * Turns the live particles of a WorldPlumeTrail into a chain of PlumeVolumeMerger volumes appended
 * to a shared list. append starts at the emitter origin and walks the particles from newest to
 * oldest, bridging consecutive points. It ends with a short fading tip past the oldest particle.
 * addSegment builds each volume and folds it into the last volume this call appended whenever
 * coalesce accepts the pair.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.Vec3;

public final class WorldPlumeMesh {
	private WorldPlumeMesh() {
	}

	public static <T> void append(List<PlumeVolumeMerger.Volume<T>> destination, WorldPlumeTrail<T> trail, double time, Vec3 origin,
			ToDoubleFunction<T> baseRadius, ToDoubleFunction<T> baseOpacity, ToDoubleFunction<T> length,
			PlumeVolumeMerger.Materials<T> materials, BiPredicate<Vec3, Vec3> occluded) {
		// Volumes before this index belong to earlier callers, so this trail's segments are never
		// merged into them.
		int first = destination.size();
		Vec3 previous = origin;
		float previousTime = 0.0F;
		double previousAge = 0.0D;
		// The first bridge runs from the origin to the newest particle, so it is drawn only while
		// the emitter is still on; every later bridge is eligible.
		boolean active = trail.power() > 0.005F;
		WorldPlumeTrail.Particle<T> oldest = null;

		for (WorldPlumeTrail.Particle<T> particle : trail.particles(time)) {
			Vec3 position = trail.clip(previous, particle.position());
			// Only bridge particles that are close in age and not separated by an obstacle
			if (active
					&& particle.age() - previousAge <= 1.5D
					&& (occluded == null || !occluded.test(previous, position))) {
				// Emissions are one time unit apart, so an age gap over 1.5 means one was skipped
				// or removed and the chain breaks there. Since previousAge starts at 0, the newest
				// particle must be at most 1.5 old to link to the origin.
				addSegment(destination, first, previous, position, previousTime, particle.progress(), particle.appearance(),
						particle.power(), baseRadius, baseOpacity, materials);
			}
			previous = position;
			previousTime = particle.progress();
			previousAge = particle.age();
			active = true;
			oldest = particle;
		}

		// Extend a fading tip beyond the oldest particle
		if (oldest != null) {
			T appearance = oldest.appearance();
			// Remaining life is capped at one unit. With power 0.5 and age 4.2 the particle lives
			// 5, so remaining is 0.8, and a length of 3 puts the tip 3 / 10 * 0.8 = 0.24 beyond
			// it.
			double remaining = Math.min(1.0D, WorldPlumeTrail.LIFETIME * oldest.power() - oldest.age());
			Vec3 tip = previous.add(oldest.direction().scale(length.applyAsDouble(appearance) / WorldPlumeTrail.LIFETIME * remaining));
			tip = trail.clip(previous, tip);
			if (occluded == null || !occluded.test(previous, tip)) {
				addSegment(destination, first, previous, tip, previousTime, 1.0F, appearance, oldest.power(), baseRadius,
						baseOpacity, materials);
			}
		}
	}

	private static <T> void addSegment(List<PlumeVolumeMerger.Volume<T>> destination, int first, Vec3 start, Vec3 end,
			float t0, float t1, T appearance, float power, ToDoubleFunction<T> baseRadius, ToDoubleFunction<T> baseOpacity,
			PlumeVolumeMerger.Materials<T> materials) {
		float length = (float) end.distanceTo(start);
		// For example, a base opacity of 0.8 at power 0.5 gives 0.4.
		float opacity = (float) baseOpacity.applyAsDouble(appearance) * power;

		if (length <= 0.0001F || opacity <= 0.001F) {
			return;
		}

		float baseWidth = (float) baseRadius.applyAsDouble(appearance);
		PlumeVolumeMerger.Volume<T> segment = new PlumeVolumeMerger.Volume<>(start, end, baseWidth, baseWidth, t0, t1,
				opacity, baseWidth * baseWidth, 1, appearance);

		// Try to merge with the previous segment appended by this call
		if (destination.size() > first) {
			PlumeVolumeMerger.Volume<T> merged = PlumeVolumeMerger.coalesce(destination.getLast(), segment, materials);
			if (merged != null) {
				destination.set(destination.size() - 1, merged);
				return;
			}
		}

		destination.add(segment);
	}
}
