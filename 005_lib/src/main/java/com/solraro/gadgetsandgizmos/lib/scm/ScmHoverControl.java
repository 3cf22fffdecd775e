/*
 * Computes correction vectors that counter a body's velocity along a support direction. Each
 * method normalizes the support direction, projects the velocity onto it and returns a vector
 * along that axis. descentRecovery counters only downward motion, and the four-argument
 * verticalRecovery counters motion both ways. The five-argument overload hands the same projection
 * to a PID controller, or falls back to the plain version when no controller is given. Null
 * inputs, a near-zero support direction and non-finite projections all yield zero.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

/** Recovery forces for hovers held against a support direction. */
public final class ScmHoverControl {
	private ScmHoverControl() {}

	/** Cancels only the velocity component falling against the support direction. */
	public static Vec3 descentRecovery(
			Vec3 linearVelocity, Vec3 supportDirection, double strength, double timeStepSeconds) {
		if (linearVelocity == null
				|| supportDirection == null
				|| supportDirection.lengthSqr() <= 1.0E-12D) {
			return Vec3.ZERO;
		}
		Vec3 up = supportDirection.normalize();
		// For velocity (0, -2, 0) and support (0, 3, 0), up is (0, 1, 0) and the projection is -2,
		// so the component (0, -2, 0) is handed to stopLinear.
		double verticalVelocity = linearVelocity.dot(up);
		// Rising or stationary motion is left alone.
		if (!Double.isFinite(verticalVelocity) || verticalVelocity >= 0.0D) return Vec3.ZERO;
		return ScmMotionDamping.stopLinear(up.scale(verticalVelocity), strength, timeStepSeconds);
	}

	/** Cancels the whole velocity component along the support direction. */
	public static Vec3 verticalRecovery(
			Vec3 linearVelocity, Vec3 supportDirection, double strength, double timeStepSeconds) {
		if (linearVelocity == null
				|| supportDirection == null
				|| supportDirection.lengthSqr() <= 1.0E-12D) {
			return Vec3.ZERO;
		}
		Vec3 up = supportDirection.normalize();
		double verticalVelocity = linearVelocity.dot(up);
		if (!Double.isFinite(verticalVelocity)) return Vec3.ZERO;
		return ScmMotionDamping.stopLinear(up.scale(verticalVelocity), strength, timeStepSeconds);
	}

	/** Same as above, but routed through a PID controller when one is given. */
	public static Vec3 verticalRecovery(
			Vec3 linearVelocity,
			Vec3 supportDirection,
			double strength,
			double timeStepSeconds,
			ScmPidController controller) {
		if (linearVelocity == null
				|| supportDirection == null
				|| supportDirection.lengthSqr() <= 1.0E-12D) {
			return Vec3.ZERO;
		}
		// Without a controller the call defers to the plain overload, which repeats the input
		// checks.
		if (controller == null) return verticalRecovery(linearVelocity, supportDirection, strength, timeStepSeconds);
		double clampedStrength = ScmControlInputs.strength(strength);
		if (clampedStrength == 0.0D) return Vec3.ZERO;
		Vec3 up = supportDirection.normalize();
		double verticalVelocity = linearVelocity.dot(up);
		if (!Double.isFinite(verticalVelocity)) return Vec3.ZERO;
		// If the strength stays 0.5 with a 0.05 second step, the gain is 10, so a vertical
		// velocity of -2 gives an error of 2 and a gain-scaled term of 20.
		double gain = clampedStrength / timeStepSeconds;
		// The controller's scalar result is scaled by the unit up vector, so the returned force
		// always lies along the support direction.
		return up.scale(controller.apply(
				ScmPidTuning.Loop.LINEAR_VELOCITY,
				up,
				-verticalVelocity,
				0.0D,
				gain,
				0.0D,
				-verticalVelocity * gain,
				1_000_000.0D,
				1_000_000.0D,
				timeStepSeconds));
	}
}
