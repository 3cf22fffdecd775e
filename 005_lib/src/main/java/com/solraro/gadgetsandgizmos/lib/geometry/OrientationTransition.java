/*
 * Eases an orientation toward a target quaternion each time the caller switches to a new frame
 * key, so a switch does not snap. On a frame change, update stores a correction that reproduces
 * the orientation shown at that moment. sample then blends that correction toward identity over
 * duration and applies it ahead of the target. Time is in the caller's units, and going back in
 * time resets all state.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * An orientation offset that eases from a latched pose to a live target.
 */
public final class OrientationTransition {
	private final double duration;
	private final Quaterniond target = new Quaterniond();
	/**
	 * Rotation that, multiplied before the target, gives the orientation shown when the frame last
	 * changed; it is identity when no blend is pending.
	 */
	private final Quaterniond correction = new Quaterniond();
	private @Nullable Object frame;
	private double started = Double.NEGATIVE_INFINITY;
	private double updated = Double.NEGATIVE_INFINITY;

	public OrientationTransition(double duration) {
		if(!Double.isFinite(duration) || duration <= 0.0D) {
			throw new IllegalArgumentException("Transition duration must be positive and finite");
		}
		this.duration = duration;
	}

	/**
	 * @param time current time; a time earlier than the last update resets the transition
	 */
	public void update(@Nullable Object nextFrame, @Nullable Quaterniondc nextTarget, double time) {
		// A frame and its target are given together or both null; a null pair means no frame, and
		// the orientation eases back to identity.
		if(!Double.isFinite(time) || nextFrame == null != (nextTarget == null)) {
			throw new IllegalArgumentException("Invalid orientation frame or time");
		}
		var next = nextTarget == null ? new Quaterniond() : normalized(nextTarget);
		if(time < updated) reset();
		// Only a change of frame key restarts the blend; the same key with a new target keeps the
		// running correction, so a moving target is followed without a restart.
		if(!Objects.equals(frame, nextFrame)) {
			var current = sample(time);
			// Correction times next equals the current pose, so sampling right after the change
			// returns exactly what was shown before; coming from no frame, the current pose is
			// identity.
			correction.set(current == null ? new Quaterniond() : current)
					.mul(new Quaterniond(next).conjugate())
					.normalize();
			frame = nextFrame;
			started = time;
		}
		target.set(next);
		updated = time;
	}

	/**
	 * @return the eased orientation, or null once no frame is set and the transition has finished
	 */
	public @Nullable Quaterniond sample(double time) {
		return sample(frame == null ? null : target, time);
	}

	/**
	 * Samples at the given tick plus the clamped partial tick.
	 */
	public @Nullable Quaterniond sampleTick(double time, double partialTick) {
		return sampleTick(frame == null ? null : target, time, partialTick);
	}

	public @Nullable Quaterniond sampleTick(@Nullable Quaterniondc targetOverride, double time, double partialTick) {
		var fractionalTime = time + Math.clamp(partialTick, 0.0D, 1.0D);
		var sampled = sample(targetOverride, fractionalTime);
		// If the move to no frame finishes within this tick's fraction but not at the tick itself,
		// identity is returned instead of null, so a partial-tick sample does not vanish before
		// the tick sample does.
		return sampled == null && sample(time) != null ? new Quaterniond() : sampled;
	}

	public @Nullable Quaterniond sample(@Nullable Quaterniondc targetOverride, double time) {
		if(!Double.isFinite(time)) throw new IllegalArgumentException("Transition time must be finite");
		var progress = Math.clamp((time - started) / duration, 0.0D, 1.0D);
		if(frame == null && progress >= 1.0D) return null;
		var override = targetOverride == null ? new Quaterniond() : normalized(targetOverride);
		if(progress >= 1.0D) return override;
		// Smoothstep: progress 0.25 gives 0.15625 and 0.5 gives 0.5, with zero slope at both ends.
		var eased = progress * progress * (3.0D - 2.0D * progress);
		return new Quaterniond(correction).slerp(new Quaterniond(), eased).mul(override).normalize();
	}

	public void reset() {
		frame = null;
		target.identity();
		correction.identity();
		started = Double.NEGATIVE_INFINITY;
		updated = Double.NEGATIVE_INFINITY;
	}

	private static Quaterniond normalized(Quaterniondc rotation) {
		if(!Double.isFinite(rotation.x()) || !Double.isFinite(rotation.y())
				|| !Double.isFinite(rotation.z()) || !Double.isFinite(rotation.w())
				|| !Double.isFinite(rotation.lengthSquared()) || rotation.lengthSquared() < 1.0E-18D) {
			throw new IllegalArgumentException("Orientation must be a finite nonzero quaternion");
		}
		return new Quaterniond(rotation).normalize();
	}
}
