/*
 * Converts between actuator directions and two-axis gimbal coordinates, and builds quaternions
 * that steer a direction toward a target. The gimbal methods build the same basis: a tangent and
 * bitangent perpendicular to the axis, seeded from world Y, or from Z when the axis is nearly
 * vertical. position and direction apply a rotation given in a frame's own axes. The delta methods
 * return new quaternions for the caller to compose.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class ScmActuatorGeometry {
	private ScmActuatorGeometry() {}

	public static Vec3 gimbalCoordinates(Vec3 worldAxis, Vec3 localTorque, double halfAngleDegrees) {
		var axis = worldAxis.normalize();
		// Only the torque component along the axis sets the cone radius; zero or negative
		// along-axis torque gives zero coordinates.
		var normal = localTorque.dot(axis);
		if (normal <= 1.0e-9)
			return Vec3.ZERO;

		// A near-vertical axis is almost parallel to Y, so their cross product would nearly
		// vanish; Z is used instead and the tangent is flipped.
		var seed = Math.abs(axis.y) > 0.999 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
		var tangent = axis.cross(seed).normalize();
		if (Math.abs(axis.y) > 0.999)
			tangent = tangent.scale(-1.0);
		var bitangent = tangent.cross(axis).normalize();
		// Example: normal 2 at 45 degrees gives radius 2, so a tangent torque component of -1 maps
		// to x = 0.5.
		var radius = normal * Math.tan(Math.toRadians(halfAngleDegrees));
		if (radius <= 1.0e-9)
			return Vec3.ZERO;
		return new Vec3(
				Math.clamp(-localTorque.dot(tangent) / radius, -1.0, 1.0),
				Math.clamp(-localTorque.dot(bitangent) / radius, -1.0, 1.0),
				0.0
		);
	}

	public static Vec3 position(ScmGeometryFrame frame, Quaterniondc rotation, Vec3 world) {
		return frame.origin().add(direction(frame, rotation, world.subtract(frame.origin())));
	}

	public static Vec3 direction(ScmGeometryFrame frame, Quaterniondc rotation, Vec3 world) {
		// The vector is written in frame coordinates, rotated there, then rebuilt from the frame
		// axes, so the rotation is relative to the frame.
		var local = new Vector3d(world.dot(frame.xAxis()), world.dot(frame.yAxis()), world.dot(frame.zAxis()));
		rotation.transform(local);
		return frame.xAxis().scale(local.x).add(frame.yAxis().scale(local.y)).add(frame.zAxis().scale(local.z));
	}

	public static Quaterniond tiltDelta(Vec3 currentDirection, Vec3 targetDirection) {
		return new Quaterniond().rotationTo(vector(currentDirection.normalize()), vector(targetDirection.normalize()));
	}

	/**
	 * Produces the orientation delta that carries {@code currentFinalDirection} onto
	 * {@code targetFinalDirection}, with both tilts measured from {@code orientationDirection}:
	 * the target tilt composed with the inverse of the current tilt.
	 */
	public static Quaterniond tiltDelta(Vec3 orientationDirection, Vec3 currentFinalDirection, Vec3 targetFinalDirection) {
		var current = tiltDelta(orientationDirection, currentFinalDirection);
		var desired = tiltDelta(orientationDirection, targetFinalDirection);
		// invert and mul change their receivers in place; both are new objects from the
		// two-argument overload.
		return desired.mul(current.invert());
	}

	/**
	 * A zero axis yields the identity. Example: current 30 and target 90 give a 60 degree turn
	 * about the axis.
	 */
	public static Quaterniond rotaryDelta(Vec3 worldAxis, double currentDegrees, double targetDegrees) {
		if (worldAxis.lengthSqr() <= 1.0e-12)
			return new Quaterniond();
		var axis = worldAxis.normalize();
		return new Quaterniond().rotationAxis(
				Math.toRadians(targetDegrees - currentDegrees),
				axis.x,
				axis.y,
				axis.z
		);
	}

	public static Vec3 gimbalDirection(Vec3 base, double x, double y, double halfAngleDegrees) {
		var axis = base.normalize();
		if (axis.lengthSqr() <= 1.0e-12)
			return Vec3.ZERO;
		var tangentSeed = Math.abs(axis.y) > 0.999 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
		var tangent = axis.cross(tangentSeed).normalize();
		if (Math.abs(axis.y) > 0.999)
			tangent = tangent.scale(-1.0);
		var bitangent = tangent.cross(axis).normalize();
		// The angle is capped at 89 degrees so the tangent stays finite; coordinate turns
		// non-finite inputs into 0 and clamps the rest to [-1, 1].
		var tilt = Math.tan(Math.toRadians(Math.min(89.0, ScmThrustGeometry.coneDegrees(halfAngleDegrees))));
		return axis.subtract(tangent.scale(coordinate(x) * tilt))
				.subtract(bitangent.scale(coordinate(y) * tilt))
				.normalize();
	}

	private static double coordinate(double value) {
		return Double.isFinite(value) ? Math.clamp(value, -1.0, 1.0) : 0.0;
	}

	private static Vector3d vector(Vec3 v) {return new Vector3d(v.x, v.y, v.z);}
}
