package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** What blocks attached to (standing in the plot of) a Sable sub-level do. */
public final class SubLevelAttachmentApi {
    private SubLevelAttachmentApi() {
    }

    /** Whether the position lies in a sub-level whose pose changed since the last tick. */
    public static boolean isMoving(Level level, BlockPos pos) {
        SubLevel body = SableLevelApi.containing(level, pos);
        if (body == null) return false;
        return !body.logicalPose().position().equals(body.lastPose().position())
                || !body.logicalPose().orientation().equals(body.lastPose().orientation());
    }
}
