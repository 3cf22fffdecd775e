/*
 * Decides on the client whether a block entity is close enough to the camera to render. The
 * block-entity overload rejects removed or unloaded owners, owners in a removed Sable sub-level,
 * and owners in a level other than the client's. It then maps the block center to world space,
 * picks a range, and defers to the vector overload, which tests a sphere or a horizontal square.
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
    private ClientRenderDistance() {}

    public static boolean within(BlockEntity owner, double maximum) {
        Minecraft mc = Minecraft.getInstance();
        if (owner == null || owner.isRemoved() || mc.level == null
            || owner.getLevel() == null) return false;
        SubLevel subLevel = SableLevelApi.containing(owner);
        if (subLevel != null && subLevel.isRemoved()) return false;
        Level level = subLevel == null ? owner.getLevel() : subLevel.getLevel();
        // Only the level the client currently shows can pass.
        if (level != mc.level) return false;
        Vec3 pos = SableTransformApi.toWorldPosition(subLevel,
            owner.getBlockPos().getCenter());
        // Example: a render distance of 12 chunks gives 192 blocks, and values below 2 count as 2,
        // giving 32 blocks. Sub-levels use Sable's tracking range instead, and either range is
        // capped by maximum.
        double range = subLevel == null
            ? Math.max(2, mc.options.getEffectiveRenderDistance()) * 16.0
            : SableConfig.SUB_LEVEL_TRACKING_RANGE.get();
        return within(mc.gameRenderer.getMainCamera().getPosition(),
            pos, Math.min(range, maximum), subLevel != null);
    }

    public static boolean within(Vec3 camera, Vec3 pos, double range,
                                 boolean spatial) {
        if (camera == null || pos == null || !Double.isFinite(range)
            || range < 0.0D) return false;
        double x = Math.abs(pos.x - camera.x);
        double y = Math.abs(pos.y - camera.y);
        double z = Math.abs(pos.z - camera.z);
        // Sub-levels use squared 3D distance, which avoids a square root, and everything else uses
        // the larger of the x and z gaps, ignoring height, like a square of chunks.
        return spatial
            ? x * x + y * y + z * z <= range * range
            : Math.max(x, z) <= range;
    }
}
