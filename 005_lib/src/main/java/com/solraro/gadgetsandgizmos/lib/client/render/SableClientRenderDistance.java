/*
 * Measures the camera's distance to a block entity for client rendering, allowing for a block that
 * sits on a Sable sub-level whose transform moves it in the world. Both methods reject removed
 * block entities, removed sub-levels and anything outside the client's current level. They then
 * convert the block center to world space before comparing it with the camera position.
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

final class SableClientRenderDistance {
    private SableClientRenderDistance() {
    }

    public static double distanceSquared(BlockEntity owner) {
        Minecraft mc = Minecraft.getInstance();
        if (owner == null || owner.isRemoved() || mc.level == null || owner.getLevel() == null) {
            // Infinity makes an owner that can't be rendered compare as farthest.
            return Double.POSITIVE_INFINITY;
        }

        SubLevel body = SableLevelApi.containing(owner);
        if (body != null && body.isRemoved()) {
            return Double.POSITIVE_INFINITY;
        }

        if ((body == null ? owner.getLevel() : body.getLevel()) != mc.level) {
            return Double.POSITIVE_INFINITY;
        }

        Vec3 pos = SableTransformApi.toWorldPosition(body, owner.getBlockPos().getCenter());
        return mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(pos);
    }

    public static boolean within(BlockEntity owner, double maximum) {
        Minecraft mc = Minecraft.getInstance();
        if (owner == null || owner.isRemoved() || mc.level == null || owner.getLevel() == null) {
            return false;
        }

        SubLevel subLevel = SableLevelApi.containing(owner);
        if (subLevel != null && subLevel.isRemoved()) {
            return false;
        }

        Level level = subLevel == null ? owner.getLevel() : subLevel.getLevel();
        if (level != mc.level) {
            return false;
        }

        Vec3 pos = SableTransformApi.toWorldPosition(subLevel, owner.getBlockPos().getCenter());
        // Off a sub-level, the range is the effective render distance in chunks × 16, with a floor
        // of 2 chunks; for example, 12 chunks gives 192 blocks. On a sub-level, Sable's tracking
        // range applies instead. The caller's maximum caps either value.
        double range = subLevel == null
            ? Math.max(2, mc.options.getEffectiveRenderDistance()) * 16.0
            : SableConfig.SUB_LEVEL_TRACKING_RANGE.get();
        return ClientRenderDistance.within(
            mc.gameRenderer.getMainCamera().getPosition(),
            pos,
            Math.min(range, maximum),
            subLevel != null
        );
    }
}
