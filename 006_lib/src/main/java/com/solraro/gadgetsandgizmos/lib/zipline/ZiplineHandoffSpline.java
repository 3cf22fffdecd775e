/*
 * Builds a cubic Bezier handoff between two points from their tangent directions, giving
 * positions, unit directions and an approximate length.
 */
package com.solraro.gadgetsandgizmos.lib.zipline;

import net.minecraft.world.phys.Vec3;

public record ZiplineHandoffSpline(Vec3 start, Vec3 startTangent, Vec3 end, Vec3 endTangent) {
	// Cubic Bezier whose control points sit along the start and end tangents.
	public Vec3 sample(double progress) {
		double t = Math.clamp(progress, 0D, 1D);
		// The handle is 35% of the chord, capped at 0.35: endpoints 0.5 apart give 0.175, and
		// endpoints 4 apart give 0.35.
		double tangentStrength = Math.min(0.35D, start.distanceTo(end) * 0.35D);
		Vec3 firstControl = start.add(unit(startTangent).scale(tangentStrength));
		Vec3 secondControl = end.subtract(unit(endTangent).scale(tangentStrength));
		double inverse = 1D - t;
		return start.scale(inverse * inverse * inverse)
				.add(firstControl.scale(3D * inverse * inverse * t))
				.add(secondControl.scale(3D * inverse * t * t))
				.add(end.scale(t * t * t));
	}

	public Vec3 tangent(double progress) {
		double t = Math.clamp(progress, 0D, 1D);
		// A central difference over a 0.02 window, cut to one side at the ends so that sampling
		// stays within 0..1.
		double lower = Math.max(0D, t - 0.01D);
		double upper = Math.min(1D, t + 0.01D);
		return unit(sample(upper).subtract(sample(lower)));
	}

	// Approximates the arc length by summing 16 straight segments.
	public float length() {
		double total = 0D;
		Vec3 previous = start;
		for (int i = 1; i <= 16; i++) {
			Vec3 next = sample(i / 16D);
			total += next.distanceTo(previous);
			previous = next;
		}
		return (float) Math.max(0.05D, total);
	}

	private static Vec3 unit(Vec3 vector) {
		// Near-zero vectors become zero instead of being normalized, so an absent tangent puts
		// that control point on its endpoint.
		return vector.lengthSqr() < 1.0E-8D ? Vec3.ZERO : vector.normalize();
	}
}
