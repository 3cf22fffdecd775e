// Stand-in for Create: a rotating model turned from its own facing to the block's, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import java.util.function.Consumer;
import net.minecraft.core.Direction;

public class OrientedRotatingVisual<T extends KineticBlockEntity> extends KineticBlockEntityVisual<T> {
    protected final RotatingInstance rotatingModel;

    public OrientedRotatingVisual(VisualizationContext ctx, T blockEntity, float partialTick, Direction from, Direction to, Model model) {
        super(ctx, blockEntity, partialTick);
        rotatingModel = new RotatingInstance();
        rotatingModel.rotation.rotationTo(from.getStepX(), from.getStepY(), from.getStepZ(), to.getStepX(), to.getStepY(), to.getStepZ());
        rotatingModel.setRotationalSpeed(blockEntity.getSpeed());
        relight(rotatingModel);
    }

    /** Takes the block entity's current speed. */
    @Override
    public void update(float partialTick) {
        rotatingModel.setRotationalSpeed(blockEntity.getSpeed()).setChanged();
    }

    @Override
    public void updateLight(float partialTick) {
        relight(rotatingModel);
    }

    @Override
    protected void _delete() {
        rotatingModel.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(rotatingModel);
    }
}
