/*
 * Describes a rectangle in space by four corners and converts between world points and 0 to 1
 * surface coordinates. The corners are always ordered top-left, bottom-left, bottom-right,
 * top-right, and that order fixes the normal, so face and ModelElementGeometry lay out corners
 * with the normal pointing outward. normal, project and intersect use only the top-left, top-right
 * and bottom-left corners and assume the edges meet at right angles; bottom-right is used only for
 * the centre and the bounds.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * A rectangular world surface given by its four corners, with unit-square
 * surface coordinates.
 */
public record PlanarSurface(Vec3 topLeft, Vec3 bottomLeft, Vec3 bottomRight, Vec3 topRight) {
	/**
	 * For NORTH on a unit box, top-left is (1, 1, 0) and the left and top edges run -Y and -X,
	 * which gives the normal (0, 0, -1).
	 */
	public static PlanarSurface face(AABB box, Direction side) {
		var minX = box.minX;
		var minY = box.minY;
		var minZ = box.minZ;
		var maxX = box.maxX;
		var maxY = box.maxY;
		var maxZ = box.maxZ;
		return switch(side) {
			case NORTH -> new PlanarSurface(new Vec3(maxX, maxY, minZ), new Vec3(maxX, minY, minZ),
					new Vec3(minX, minY, minZ), new Vec3(minX, maxY, minZ));
			case SOUTH -> new PlanarSurface(new Vec3(minX, maxY, maxZ), new Vec3(minX, minY, maxZ),
					new Vec3(maxX, minY, maxZ), new Vec3(maxX, maxY, maxZ));
			case WEST -> new PlanarSurface(new Vec3(minX, maxY, minZ), new Vec3(minX, minY, minZ),
					new Vec3(minX, minY, maxZ), new Vec3(minX, maxY, maxZ));
			case EAST -> new PlanarSurface(new Vec3(maxX, maxY, maxZ), new Vec3(maxX, minY, maxZ),
					new Vec3(maxX, minY, minZ), new Vec3(maxX, maxY, minZ));
			case UP -> new PlanarSurface(new Vec3(minX, maxY, minZ), new Vec3(minX, maxY, maxZ),
					new Vec3(maxX, maxY, maxZ), new Vec3(maxX, maxY, minZ));
			case DOWN -> new PlanarSurface(new Vec3(minX, minY, maxZ), new Vec3(minX, minY, minZ),
					new Vec3(maxX, minY, minZ), new Vec3(maxX, minY, maxZ));
		};
	}

	/**
	 * @return a transform whose local origin is the surface centre, with local
	 * +Z on the surface normal
	 */
	public Matrix4f centeredPose() {
		// Local X runs along the top edge, local Y down the left edge and local Z along the
		// normal, with the midpoint of the diagonal as origin.
		var right = topRight.subtract(topLeft).normalize();
		var down = bottomLeft.subtract(topLeft).normalize();
		var normal = normal();
		var origin = topLeft.add(bottomRight).scale(0.5D);
		return new Matrix4f()
				.m00((float) right.x).m01((float) right.y).m02((float) right.z)
				.m10((float) down.x).m11((float) down.y).m12((float) down.z)
				.m20((float) normal.x).m21((float) normal.y).m22((float) normal.z)
				.m30((float) origin.x).m31((float) origin.y).m32((float) origin.z);
	}

	public AABB bounds(double padding) {
		// Combining the boxes of both diagonals covers all four corners even when the rectangle is
		// tilted; padding then grows every side.
		return new AABB(topLeft, bottomRight).minmax(new AABB(bottomLeft, topRight)).inflate(padding);
	}

	public PlanarSurface transform(UnaryOperator<Vec3> transform) {
		return new PlanarSurface(transform.apply(topLeft), transform.apply(bottomLeft),
				transform.apply(bottomRight), transform.apply(topRight));
	}

	public PlanarSurface rotate(Quaterniondc rotation, Vec3 center) {
		// Each corner is rotated about center; the corner labels, and so the winding, stay the
		// same.
		return transform(point -> {
			var local = new Vector3d(point.x - center.x, point.y - center.y, point.z - center.z);
			rotation.transform(local);
			return new Vec3(local.x + center.x, local.y + center.y, local.z + center.z);
		});
	}

	/** Unit normal of the surface, from the left edge crossed with the top edge. */
	public Vec3 normal() {
		return bottomLeft.subtract(topLeft).cross(topRight.subtract(topLeft)).normalize();
	}

	/**
	 * Projects a world point onto the surface with top-left {@code u=0,v=0} and
	 * bottom-right {@code u=1,v=1}.
	 */
	public @Nullable Point project(Vec3 point) {
		var uVector = topRight.subtract(topLeft);
		var vVector = bottomLeft.subtract(topLeft);
		var relative = point.subtract(topLeft);
		// Dividing by the squared edge length turns the dot product into a fraction of the edge: a
		// point halfway along the top edge gives u 0.5.
		var u = relative.dot(uVector) / uVector.lengthSqr();
		var v = relative.dot(vVector) / vVector.lengthSqr();
		// Points up to 0.015 of an edge outside the rectangle are pulled onto the edge rather than
		// missed; points further out, or a zero-length edge that makes the ratio non-finite, give
		// null.
		var epsilon = 0.015D;
		if(!Double.isFinite(u) || !Double.isFinite(v) || u < -epsilon || u > 1.0D + epsilon
				|| v < -epsilon || v > 1.0D + epsilon) {
			return null;
		}
		return new Point(Math.clamp(u, 0.0D, 1.0D), Math.clamp(v, 0.0D, 1.0D));
	}

	public @Nullable Point intersect(Vec3 from, Vec3 to) {
		var segment = to.subtract(from);
		var normal = normal();
		var denominator = segment.dot(normal);
		// Only segments heading into the front face count; a segment parallel to the surface or
		// passing it from behind gives null.
		if(denominator >= -1.0E-8D) return null;
		// distance is the fraction of the segment at which it meets the plane: from 2 in front to
		// 2 behind gives 0.5, and values outside 0 to 1 mean the plane lies past an end.
		var distance = topLeft.subtract(from).dot(normal) / denominator;
		if(!Double.isFinite(distance) || distance < 0.0D || distance > 1.0D) return null;
		return project(from.add(segment.scale(distance)));
	}

	/**
	 * x is the u coordinate along the top edge and y the v coordinate down the left edge, both
	 * clamped to 0..1.
	 */
	public record Point(double x, double y) {
	}
}
