/*
 * Keeps a time-stamped history of emissions from a moving emitter and reports them as drifting
 * particles. Callers drive it with update or updateClipped. Each update eases the shared power
 * toward the target, emits one particle per time unit between the previous and current origin, and
 * drops expired or occluded ones. particles then places each live particle at a query time, using
 * the clipper stored by the latest update.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.Vec3;

public final class WorldPlumeTrail<T> {
	/**
	 * A particle lives LIFETIME times its emission power and moves length / LIFETIME per unit, so
	 * it covers length times power.
	 */
	public static final double LIFETIME = 10.0D;

	private static final double INTERVAL = 1.0D;
	private static final double RISE_TIME = 1.2D;
	private static final double FALL_TIME = 6.0D;

	private final List<Emission<T>> emissions = new ArrayList<>();
	private double lastTime = Double.NaN;
	private double nextEmission;
	private Vec3 lastOrigin = Vec3.ZERO;
	private Vec3 lastDirection = new Vec3(0.0D, 1.0D, 0.0D);
	private float power;
	private Clipper clipper;

	@FunctionalInterface
	public interface Clipper {
		Vec3 clip(Vec3 start, Vec3 leaving);
	}

	private record Emission<T>(Vec3 origin, Vec3 velocity, double born, float power, T appearance) {
	}

	public record Particle<T>(Vec3 position, Vec3 direction, double age, float progress, float power, T appearance) {
	}

	public void update(double time, Vec3 origin, Vec3 preferredDirection, float targetPower, float length, T appearance,
			BiPredicate<Vec3, Vec3> occluded) {
		this.clipper = null;
		this.updateHistory(time, origin, preferredDirection, targetPower, length, appearance, occluded);
	}

	public void updateClipped(double time, Vec3 origin, Vec3 preferredDirection, float targetPower, float length,
			T appearance, Clipper clipper) {
		this.clipper = clipper;
		this.updateHistory(time, origin, preferredDirection, targetPower, length, appearance, null);
	}

	private void updateHistory(double time, Vec3 origin, Vec3 preferredDirection, float targetPower, float length,
			T appearance, BiPredicate<Vec3, Vec3> occluded) {
		if (!Double.isFinite(time) || !Float.isFinite(targetPower + length) || !finite(origin) || !finite(preferredDirection)
				|| preferredDirection.lengthSqr() < 1.0E-8D || length <= 0.0F) {
			return;
		}

		targetPower = Math.clamp(targetPower, 0.0F, 1.0F);
		preferredDirection = preferredDirection.normalize();

		// Start over on first use or after a large jump of the origin
		if (!Double.isFinite(lastTime) || origin.distanceToSqr(lastOrigin) > 4096.0D) {
			// 4096 is 64 squared, so a jump of more than 64 units discards the old trail.
			emissions.clear();
			power = 0.0F;
			lastTime = time;
			nextEmission = time + INTERVAL;
			lastOrigin = origin;
			lastDirection = preferredDirection;
		}

		// Time went backwards: shift the history so it stays relative to the new time
		if (time < lastTime) {
			double correction = time - lastTime;
			for (int i = 0; i < emissions.size(); i++) {
				Emission<T> old = emissions.get(i);
				// Shifting born by the same amount as the clock keeps every age, time - born,
				// unchanged.
				emissions.set(i, new Emission<>(old.origin(), old.velocity(), old.born() + correction, old.power(), old.appearance()));
			}
			nextEmission += correction;
			lastTime = time;
		}

		double elapsed = time - lastTime;
		if (elapsed <= 0.0D) {
			return;
		}

		float endPower = power;
		double timeConstant = targetPower > endPower ? RISE_TIME : FALL_TIME;
		// Exponential easing: going from 0 toward 1 over 1.2 units with RISE_TIME gives 1 - e^-1,
		// about 0.63; falling uses the slower FALL_TIME.
		power = approach(endPower, targetPower, elapsed, timeConstant);

		// Skip emissions that would already have expired
		if (nextEmission < time - LIFETIME) {
			// Advances by whole intervals to stay on the emission grid: nextEmission 3 at time 20
			// becomes 3 + ceil(7) = 10.
			nextEmission += Math.ceil((time - LIFETIME - nextEmission) / INTERVAL) * INTERVAL;
		}

		for (double emitTime = nextEmission; emitTime <= time; emitTime += INTERVAL) {
			// Each tick is placed between the old and new origin and direction by its share of the
			// elapsed time, and takes the power the easing had reached at that moment.
			double fraction = Math.clamp((emitTime - lastTime) / elapsed, 0.0D, 1.0D);
			float emittedPower = approach(endPower, targetPower, emitTime - lastTime, timeConstant);
			// A near-zero power emits nothing but still advances the schedule. This leaves an age
			// gap that WorldPlumeMesh treats as a break.
			if (emittedPower > 0.005F) {
				Vec3 position = lastOrigin.lerp(origin, fraction);
				Vec3 direction = lastDirection.lerp(preferredDirection, fraction).normalize();
				if (direction.lengthSqr() < 1.0E-8D) {
					direction = preferredDirection;
				}
				emissions.add(new Emission<>(position, direction.scale(length / LIFETIME), emitTime, emittedPower, appearance));
			}
			nextEmission = emitTime + INTERVAL;
		}

		double previous = lastTime;
		emissions.removeIf(e -> {
			double age = time - e.born();
			if (age >= LIFETIME * e.power()) {
				return true;
			}
			if (occluded == null) {
				return false;
			}
			// Tests only the stretch travelled since the previous update, or since birth for new
			// emissions.
			Vec3 back = position(e, Math.max(previous, e.born()));
			Vec3 front = position(e, time);
			return occluded.test(back, front);
		});

		lastTime = time;
		lastOrigin = origin;
		lastDirection = preferredDirection;
	}

	public List<Particle<T>> particles(double time) {
		List<Particle<T>> result = new ArrayList<>(emissions.size());
		// Walks backwards so the result runs from newest to oldest, the order WorldPlumeMesh
		// chains from the origin.
		for (int i = emissions.size() - 1; i >= 0; i--) {
			Emission<T> e = emissions.get(i);
			double age = time - e.born();
			if (age < 0.0D || age >= LIFETIME * e.power()) {
				continue;
			}
			Vec3 position = position(e, time);
			// Keep the particle from travelling past the clipped end of its path
			if (clipper != null) {
				Vec3 clippedTip = clip(e.origin(), e.origin().add(e.velocity().scale(LIFETIME * e.power())));
				Vec3 axis = e.velocity().normalize();
				// Projects the clipped end of the full path onto the travel axis, so the particle
				// stops at that distance.
				double clippedLength = Math.max(0.0D, clippedTip.subtract(e.origin()).dot(axis));
				if (position.subtract(e.origin()).dot(axis) > clippedLength) {
					position = e.origin().add(axis.scale(clippedLength));
				}
			}
			// progress is the fraction of life used; for example, age 2.5 at power 0.5 gives 0.5.
			result.add(new Particle<>(position, e.velocity().normalize(), age, (float) (age / (LIFETIME * e.power())), e.power(), e.appearance()));
		}
		return result;
	}

	public float power() {
		return power;
	}

	Vec3 clip(Vec3 start, Vec3 end) {
		return this.clipper == null ? end : this.clipper.clip(start, end);
	}

	public boolean finished() {
		return power <= 0.005F && emissions.isEmpty();
	}

	private static float approach(float start, float target, double time, double constant) {
		return (float) (target + (start - target) * Math.exp(-time / constant));
	}

	private static <T> Vec3 position(Emission<T> e, double time) {
		return e.origin().add(e.velocity().scale(Math.max(0.0D, time - e.born())));
	}

	private static boolean finite(Vec3 value) {
		// Null, or any NaN or infinite component, makes this false.
		return value != null && Double.isFinite(value.x + value.y + value.z);
	}
}
