// Stand-in for Flywheel: a free-standing thing in a level that gets a visual, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.world.level.LevelAccessor;

public interface Effect {
    LevelAccessor level();

    EffectVisual<?> visualize(VisualizationContext ctx, float partialTick);
}
