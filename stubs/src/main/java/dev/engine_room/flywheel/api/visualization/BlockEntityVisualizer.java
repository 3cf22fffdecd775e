// Stand-in for Flywheel: makes the visual of one block entity type, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisualizer<T extends BlockEntity> {
    BlockEntityVisual<T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick);

    /** Whether the block entity's normal renderer is skipped while the visual draws it. */
    boolean skipVanillaRender(T blockEntity);
}
