// Stand-in for Create: the visual of a block that spins one model about its axis, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.core.Direction;

public class SingleAxisRotatingVisual<T extends KineticBlockEntity> extends OrientedRotatingVisual<T> {
    public SingleAxisRotatingVisual(VisualizationContext ctx, T blockEntity, float partialTick, Model model) {
        super(ctx, blockEntity, partialTick, Direction.UP, Direction.UP, model);
    }
}
