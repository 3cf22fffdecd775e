package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * How high rain stops in a column because of the sub-levels over it: the top of the highest
 * sub-level block the column's centre line passes through, so rain lands on decks instead of
 * falling through them.
 */
public final class SubLevelWeatherHeight {
    private SubLevelWeatherHeight() {
    }

    /**
     * The world height just above the highest sub-level block in the column (blockX, blockZ), or
     * the level's bottom when no sub-level holds one there. Each body is sampled every half block
     * down its world bounds, in its own frame.
     */
    public static int rainHeight(Level level, int blockX, int centerY, int blockZ, Iterable<SubLevel> intersecting) {
        int height = level.getMinBuildHeight();
        for (SubLevel body : intersecting) {
            if (body == null || body.isRemoved()) continue;
            var bounds = body.boundingBox();
            int top = (int) Math.ceil(bounds.maxY());
            int bottom = Math.max(height, (int) Math.floor(bounds.minY()));
            for (double y = top; y >= bottom; y -= 0.5) {
                Vec3 local = SableTransformApi.toLocalPosition(body, new Vec3(blockX + 0.5, y, blockZ + 0.5));
                if (!body.getLevel().getBlockState(BlockPos.containing(local)).isAir()) {
                    height = Math.max(height, (int) Math.floor(y) + 1);
                    break;
                }
            }
        }
        return height;
    }
}
