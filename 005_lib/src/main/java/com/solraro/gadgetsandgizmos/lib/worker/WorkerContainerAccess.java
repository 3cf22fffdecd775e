package com.solraro.gadgetsandgizmos.lib.worker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Guards for containers that workers and storage networks reach into. */
public final class WorkerContainerAccess {
    private WorkerContainerAccess() {
    }

    /** Whether the position is in a loaded part of the level, so reading it loads nothing. */
    public static boolean isLoaded(Level level, BlockPos pos) {
        return level != null && pos != null && level.isLoaded(pos);
    }
}
