/*
 * fit builds the model-to-world matrix for a box-shaped model sliding into a PlanarSurface. It
 * maps model Y to the slot's up edge and one horizontal model axis to the slot normal, scales
 * evenly to fit the slot, and moves the model along the normal by progress. hitsExposed inverts
 * the same matrix to test a ray in model space against the part still outside.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Computes the world transform that places a model partly into a planar slot.
 */
public final class ModelInsertionPose {
	private ModelInsertionPose() {
	}

	public static Matrix4f fit(PlanarSurface surface, AABB model, double progress) {
		return fit(surface, model, progress, Direction.WEST);
	}

	public static Matrix4f fit(PlanarSurface surface, AABB model, double progress, Direction entrySide) {
		// Model Y always maps to the slot's up edge, so there is no way to enter from above or
		// below.
		if(entrySide.getAxis().isVertical()) {
			throw new IllegalArgumentException("Inserted models use their Y axis as up");
		}
		var normal = surface.normal();
		var up = surface.topLeft().subtract(surface.bottomLeft()).normalize();
		// Entering from WEST or EAST drives the model along its X axis, from NORTH or SOUTH along
		// Z; WEST has step -1, so its insertion is the surface normal, and EAST flips it.
		var depth = entrySide.getAxis() == Direction.Axis.X;
		var insertion = normal.scale(-entrySide.getAxisDirection().getStep());
		var right = depth ? insertion : up.cross(insertion);
		var forward = depth ? insertion.cross(up) : insertion;
		// The smaller ratio fits the model's cross-section inside the slot without distortion: a
		// slot 0.5 tall and 0.25 wide with a 1 by 1 model face gives scale 0.25.
		var verticalScale = surface.topLeft().distanceTo(surface.bottomLeft()) / model.getYsize();
		var horizontalScale = surface.topLeft().distanceTo(surface.topRight()) / (depth ? model.getZsize()
				: model.getXsize());
		var scale = Math.min(verticalScale, horizontalScale);
		if(!Double.isFinite(scale) || scale <= 0.0D) {
			throw new IllegalArgumentException("Slot and inserted model must have positive dimensions");
		}
		// At progress 0 the model centre sits half its scaled depth in front of the slot centre,
		// so the model rests fully outside against the surface; at 0.5 it is centred on the
		// surface, and at 1 it is fully behind it.
		var translation = surface.topLeft().add(surface.bottomRight()).scale(0.5D)
				.add(normal.scale((0.5D - Math.clamp(progress, 0.0D, 1.0D)) * (depth ? model.getXsize() : model.getZsize()) * scale));
		var center = model.getCenter();
		// JOML names elements column first, so right, up and forward are where model X, Y and Z
		// go; points get the translate by -center first and the scale after, which puts the model
		// centre at translation.
		return new Matrix4f()
				.m00((float) right.x).m01((float) right.y).m02((float) right.z)
				.m10((float) up.x).m11((float) up.y).m12((float) up.z)
				.m20((float) forward.x).m21((float) forward.y).m22((float) forward.z)
				.m30((float) translation.x).m31((float) translation.y).m32((float) translation.z)
				.scale((float) scale)
				.translate((float) -center.x, (float) -center.y, (float) -center.z);
	}

	public static boolean hitsExposed(PlanarSurface surface, AABB model, double progress, Direction entrySide, Vec3 from, Vec3 to) {
		var visible = 1.0D - Math.clamp(progress, 0.0D, 1.0D);
		// Nothing is exposed once fully inserted, and a ray that does not move against the normal
		// cannot come in through the front.
		if(visible <= 0.0D || to.subtract(from).dot(surface.normal()) >= 0.0D) return false;
		var depth = entrySide.getAxis() == Direction.Axis.X;
		var positiveSide = entrySide.getAxisDirection().getStep() > 0;
		// With progress 0.25 and a model 1 deep, the outer 0.75 stays exposed, taken from the
		// model end that faces out of the slot for this entry side.
		var exposedDepth = (depth ? model.getXsize() : model.getZsize()) * visible;
		var exposed = depth
				? new AABB(positiveSide ? model.minX : model.maxX - exposedDepth, model.minY, model.minZ,
						positiveSide ? model.minX + exposedDepth : model.maxX, model.maxY, model.maxZ)
				: new AABB(model.minX, model.minY, positiveSide ? model.minZ : model.maxZ - exposedDepth,
						model.maxX, model.maxY, positiveSide ? model.minZ + exposedDepth : model.maxZ);
		var inverse = fit(surface, model, progress, entrySide).invert();
		var localFrom = transform(inverse, from);
		var localTo = transform(inverse, to);
		// The box is grown slightly to absorb float rounding from the inverted matrix; a ray that
		// starts inside the exposed part counts as a hit.
		return exposed.inflate(1.0E-6D).contains(localFrom) || exposed.inflate(1.0E-6D).clip(localFrom, localTo).isPresent();
	}

	private static Vec3 transform(Matrix4f matrix, Vec3 point) {
		var vector = matrix.transformPosition(new Vector3f((float) point.x, (float) point.y, (float) point.z), new Vector3f());
		return new Vec3(vector.x, vector.y, vector.z);
	}
}
