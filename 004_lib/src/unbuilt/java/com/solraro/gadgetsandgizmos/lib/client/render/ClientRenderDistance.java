/*
 * Measures a block entity's distance from the main camera on the client. Positions inside a Sable
 * sub-level are first converted to world space. Both entry points give up when the owner, its
 * level or its sub-level has been removed, or when the owner belongs to a level other than the
 * client's. They report this as infinite distance or false.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.SableConfig;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class ClientRenderDistance {
	private ClientRenderDistance() {
	}

	public static double distanceSquared(BlockEntity owner) {
		Minecraft mc = Minecraft.getInstance();
		if (owner == null || owner.isRemoved() || mc.level == null || owner.getLevel() == null)
			return Double.POSITIVE_INFINITY;
		SubLevel body = SableLevelApi.containing(owner);
		if (body != null && body.isRemoved())
			return Double.POSITIVE_INFINITY;
		// A sub-level's own level is the one compared with the client level.
		Level level = body == null ? owner.getLevel() : body.getLevel(); if (level != mc.level) return Double.POSITIVE_INFINITY;
		// Measures from the centre of the block.
		Vec3 pos = SableTransformApi.toWorldPosition(body, Vec3.atCenterOf(owner.getBlockPos()));
		return mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(pos);
	}

	public static boolean within(BlockEntity owner, double maximum) {
		Minecraft mc = Minecraft.getInstance();
		if (owner == null || owner.isRemoved() || mc.level == null || owner.getLevel() == null)
			return false;
		SubLevel subLevel = SableLevelApi.containing(owner);
		if (subLevel != null && subLevel.isRemoved())
			return false;
		Level level = subLevel == null ? owner.getLevel() : subLevel.getLevel(); if (level != mc.level) return false;
		Vec3 pos = SableTransformApi.toWorldPosition(subLevel, Vec3.atCenterOf(owner.getBlockPos()));
		// With no sub-level, the range is the render distance in chunks, at least 2, times 16
		// blocks, so 12 chunks gives 192. Inside a sub-level it is the configured tracking range.
		// Either way it is capped by maximum.
		double range = subLevel == null
				? Math.max(2, mc.options.getEffectiveRenderDistance()) * 16.0
				: SableConfig.SUB_LEVEL_TRACKING_RANGE.get();
		return within(mc.gameRenderer.getMainCamera().getPosition(), pos, Math.min(range, maximum), subLevel != null);
	}

	public static boolean within(Vec3 camera, Vec3 pos, double range, boolean spatial) {
		// A NaN, infinite or negative range always yields false.
		if (camera == null || pos == null || !Double.isFinite(range) || range < 0)
			return false;
		double x = Math.abs(pos.x - camera.x);
		double y = Math.abs(pos.y - camera.y);
		double z = Math.abs(pos.z - camera.z);
		// Spatial checks use a sphere; otherwise only the larger horizontal offset counts. With
		// camera (0,0,0), pos (100,500,50) and range 192, the horizontal test passes (max 100) but
		// the spatial test fails (500² > 192²).
		return spatial ? x * x + y * y + z * z <= range * range : Math.max(x, z) <= range;
	}
}
