package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Level-side lookups of Sable sub-levels. A sub-level's blocks live in a plot of the level that
 * holds it, so a block entity on a sub-level still answers getLevel with that level.
 */
public final class SableLevelApi {
    private SableLevelApi() {
    }

    /** The level as a server level, or null on the client or without a level. */
    public static ServerLevel serverLevel(Level level) {
        return level instanceof ServerLevel server ? server : null;
    }

    /** The id of the sub-level whose plot holds the block entity, or null when it stands in the world. */
    public static UUID containingId(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.getLevel() == null) return null;
        SubLevel body = Sable.HELPER.getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        return body == null ? null : body.getUniqueId();
    }

    /** The level's sub-level with this id, or null when there is none or it was removed. */
    public static SubLevel subLevel(Level level, UUID id) {
        if (level == null || id == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel body = container == null ? null : container.getSubLevel(id);
        return body == null || body.isRemoved() ? null : body;
    }
}
