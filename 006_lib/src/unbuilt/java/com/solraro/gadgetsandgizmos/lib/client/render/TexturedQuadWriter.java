/*
 * Emits eight vertices, two quads, for a four-cornered surface given in pose-local coordinates. It
 * takes a face normal from two edges, transforms it and its negation by the pose's normal matrix,
 * and transforms the corners by the pose matrix. It then writes the front quad in corner order and
 * the back quad in reverse. The consumer must be set up for quads that carry position, color, UV,
 * overlay, light and normal.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Writes an arbitrary textured quadrilateral twice: once facing the computed normal and once with reversed
 * winding and a flipped normal, so it is visible from both sides.
 */
public final class TexturedQuadWriter {
	private TexturedQuadWriter() {
	}

	public static void drawDoubleSided(PoseStack.Pose pose,
	                                   VertexConsumer consumer,
	                                   Vec3 bottomLeft,
	                                   Vec3 bottomRight,
	                                   Vec3 topRight,
	                                   Vec3 topLeft,
	                                   float minU,
	                                   float maxU,
	                                   float minV,
	                                   float maxV,
	                                   int lightFrom,
	                                   int lightTo,
	                                   int overlay) {
		// The cross product of the edges leaving bottomLeft sets the front side: corners (0,0,0),
		// (1,0,0) and topLeft (0,1,0) give (0,0,1), facing +Z.
		Vec3 face = bottomRight.subtract(bottomLeft).cross(topLeft.subtract(bottomLeft));
		Vec3 normal = face.normalize();
		// Vec3.normalize returns a zero vector for near-zero lengths, so collinear or coincident
		// corners land here.
		if (normal.lengthSqr() <= 1.0E-10) {
			// Degenerate quad: fall back to an upward normal.
			normal = new Vec3(0, 1, 0);
		}

		// One scratch vector is reused, so each result is copied into locals before the next
		// transform overwrites it.
		Vector3f scratch = new Vector3f();
		pose.transformNormal((float) normal.x, (float) normal.y, (float) normal.z, scratch);
		float nx = scratch.x, ny = scratch.y, nz = scratch.z;
		pose.transformNormal((float) -normal.x, (float) -normal.y, (float) -normal.z, scratch);
		float bx = scratch.x, by = scratch.y, bz = scratch.z;

		Matrix4f matrix = pose.pose();
		matrix.transformPosition((float) bottomLeft.x, (float) bottomLeft.y, (float) bottomLeft.z, scratch);
		float ax = scratch.x, ay = scratch.y, az = scratch.z;
		matrix.transformPosition((float) bottomRight.x, (float) bottomRight.y, (float) bottomRight.z, scratch);
		float cx = scratch.x, cy = scratch.y, cz = scratch.z;
		matrix.transformPosition((float) topRight.x, (float) topRight.y, (float) topRight.z, scratch);
		float ex = scratch.x, ey = scratch.y, ez = scratch.z;
		matrix.transformPosition((float) topLeft.x, (float) topLeft.y, (float) topLeft.z, scratch);
		float gx = scratch.x, gy = scratch.y, gz = scratch.z;

		// A color of -1 sets every ARGB bit, which is opaque white. lightFrom goes on the bottom
		// corners and lightTo on the top corners, so light blends from bottom to top.
		consumer.addVertex(ax, ay, az, -1, minU, minV, overlay, lightFrom, nx, ny, nz);
		consumer.addVertex(cx, cy, cz, -1, maxU, minV, overlay, lightFrom, nx, ny, nz);
		consumer.addVertex(ex, ey, ez, -1, maxU, maxV, overlay, lightTo, nx, ny, nz);
		consumer.addVertex(gx, gy, gz, -1, minU, maxV, overlay, lightTo, nx, ny, nz);
		// The back quad repeats the corners in reverse order with the flipped normal, which keeps
		// it visible when back faces are culled.
		consumer.addVertex(gx, gy, gz, -1, minU, maxV, overlay, lightTo, bx, by, bz);
		consumer.addVertex(ex, ey, ez, -1, maxU, maxV, overlay, lightTo, bx, by, bz);
		consumer.addVertex(cx, cy, cz, -1, maxU, minV, overlay, lightFrom, bx, by, bz);
		consumer.addVertex(ax, ay, az, -1, minU, minV, overlay, lightFrom, bx, by, bz);
	}
}
