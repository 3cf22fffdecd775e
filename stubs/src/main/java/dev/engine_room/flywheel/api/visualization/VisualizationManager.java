// Stand-in for Flywheel: the per-level visual manager, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public final class VisualizationManager {
    private VisualizationManager() {
    }

    /** Whether the level draws with instanced visuals; the stand-in has no backend, so never. */
    public static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }
}
