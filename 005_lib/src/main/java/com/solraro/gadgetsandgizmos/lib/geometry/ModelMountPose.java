/*
 * Places unit-cube model coordinates in a block: model Y along normal, model Z along forward,
 * model X along normal cross forward, all shifted by offset along normal. toModel undoes toBlock
 * by projecting onto those same orthogonal axes.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record ModelMountPose(Direction normal, Direction forward, double offset) {
	public ModelMountPose {
		if(normal == null || forward == null || normal.getAxis() == forward.getAxis() || !Double.isFinite(offset)) {
			throw new IllegalArgumentException("Mount directions must be perpendicular and the offset finite");
		}
	}

	/**
	 * For normal UP and forward NORTH, model X maps to -X, so the model point (1, 0.5, 0.5) lands
	 * at (0, 0.5, 0.5).
	 */
	public Vec3 toBlock(Vec3 modelPoint) {
		var n = Vec3.atLowerCornerOf(normal.getNormal());
		var f = Vec3.atLowerCornerOf(forward.getNormal());
		return new Vec3(0.5D, 0.5D, 0.5D)
				.add(n.scale(offset))
				.add(n.cross(f).scale(modelPoint.x - 0.5D))
				.add(n.scale(modelPoint.y - 0.5D))
				.add(f.scale(modelPoint.z - 0.5D));
	}

	public Vec3 toModel(Vec3 blockPoint) {
		var n = Vec3.atLowerCornerOf(normal.getNormal());
		var f = Vec3.atLowerCornerOf(forward.getNormal());
		var relative = blockPoint.subtract(0.5D, 0.5D, 0.5D).subtract(n.scale(offset));
		return new Vec3(relative.dot(n.cross(f)) + 0.5D, relative.dot(n) + 0.5D, relative.dot(f) + 0.5D);
	}
}
