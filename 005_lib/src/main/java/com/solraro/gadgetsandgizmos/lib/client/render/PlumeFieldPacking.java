/*
 * Writes each merged plume field as sixteen floats into a buffer. Each field is first moved from
 * fieldOrigin to drawOrigin and through the matrix, then expressed in a local frame made from the
 * side, up and axis vectors around the start point.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Packs plume fields into local-space floats, sixteen per field. */
final class PlumeFieldPacking {
	private PlumeFieldPacking() {
	}

	private static Vector3f local(Vector3f vector, Vector3f side, Vector3f up, Vector3f axis) {
		return new Vector3f(vector.dot(side), vector.dot(up), vector.dot(axis));
	}

	static void write(FloatBuffer data, int offset, List<PlumeVolumeMerger.Field> fields, Matrix4f matrix,
		Vector3f start, Vector3f axis, Vector3f side, Vector3f up, float scale,
		float opacity, Vec3 fieldOrigin, Vec3 drawOrigin) {
		for (PlumeVolumeMerger.Field field : fields) {
			// Direction transforms ignore translation and are renormalised in case the matrix
			// scales.
			Vector3f fieldAxis = matrix.transformDirection(field.axis().toVector3f()).normalize();
			Vector3f fieldSide = matrix.transformDirection(PlumeVolumeMerger.side(field.axis()).toVector3f()).normalize();
			// The field's start point is re-based, transformed, offset from start, then projected
			// onto the frame by dot products.
			Vector3f center = local(matrix.transformPosition(field.from().subtract(fieldOrigin).add(drawOrigin).toVector3f())
				.sub(start), side, up, axis);
			Vector3f localAxis = local(fieldAxis, side, up, axis);
			Vector3f localSide = local(fieldSide, side, up, axis);
			// The sixteen floats are center and radiusX, then axis and radiusY, then side and
			// scaled length, then start, end, opacity relative to the plume's opacity (floored at
			// 1e-5), and a zero pad.
			float[] values = {
				center.x, center.y, center.z, field.radiusX() * scale,
				localAxis.x, localAxis.y, localAxis.z, field.radiusY() * scale,
				localSide.x, localSide.y, localSide.z, (float)field.from().distanceTo(field.to()) * scale,
				field.start(), field.end(), field.opacity() / Math.max(opacity, 1.0E-5F), 0
			};
			for (float value : values)
				data.put(offset++, value);
		}
	}
}
