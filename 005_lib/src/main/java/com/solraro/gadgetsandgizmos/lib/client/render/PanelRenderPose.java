/*
 * Moves a pose from the block origin to the panel's center, pushes it along the facing by offset,
 * then applies a precomputed rotation for that horizontal face.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Positions and orients panel contents on a horizontal block face. */
public final class PanelRenderPose {
	private static final Matrix4f[] ROTATIONS = rotations();

	private PanelRenderPose() {
	}

	public static void apply(PoseStack poses, BlockPos origin, Vec3 center, Direction facing, double offset) {
		// Vertical facings are rejected, since rotations are built only for horizontal faces.
		if (facing.getAxis().isVertical())
			throw new IllegalArgumentException("Panel facing must be horizontal");
		poses.translate(
			center.x - origin.getX() + facing.getStepX() * offset,
			center.y - origin.getY(),
			center.z - origin.getZ() + facing.getStepZ() * offset);
		poses.mulPose(ROTATIONS[facing.ordinal()]);
	}

	private static Matrix4f[] rotations() {
		// Indexed by ordinal across all six directions; the up and down entries stay null, and
		// apply never reaches them because it throws first.
		Matrix4f[] rotations = new Matrix4f[Direction.values().length];
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			rotations[facing.ordinal()] = new Matrix4f().set(
				facing.getStepZ(), 0, -facing.getStepX(), 0,
				facing.getStepX(), 0, facing.getStepZ(), 0,
				0, -1, 0, 0,
				0, 0, 0, 1);
		}
		return rotations;
	}
}
