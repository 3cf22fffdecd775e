/*
 * Lets a rotating kinetic visual own extra transformed instances that subclasses create once
 * through addPart and reposition in animate, which runs on every frame callback. These parts
 * follow the main visual through light updates, deletion and the crumbling overlay, so a subclass
 * only has to set their transforms.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Direction;

/** Flywheel visual for kinetic blocks that expose additional model parts. */
public abstract class DynamicKineticPartsVisual<T extends KineticBlockEntity> extends ColoredOrientedRotatingVisual<T> implements SimpleDynamicVisual {
    /**
     * Every instance made by addPart, in creation order; this class deletes them.
     */
    private final List<TransformedInstance> parts = new ArrayList<>();
    /** Creates a visual wrapper for a rotating component set with additional moving parts. */
    protected DynamicKineticPartsVisual(VisualizationContext ctx, T be, float partialTick, Direction modelFacing, Direction facing, Model shaft, int color) {
        super(ctx, be, partialTick, modelFacing, facing, shaft, color);
    }

    /** Creates and registers one child part that is relit with the main blocks. */
    protected final TransformedInstance addPart(Model model) {
        // Each call creates a new instance even for a model already in use, and lights it at once
        // instead of waiting for updateLight.
        TransformedInstance part = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
        parts.add(part);
        relight(part);
        return part;
    }

    /** Delegates frame animation to the subclass. */
    @Override
    public final void beginFrame(DynamicVisual.Context ctx) {
        animate(ctx.partialTick());
    }

    /** Updates local transforms for all registered parts for the current frame. */
    protected abstract void animate(float partialTick);

    @Override
    public void updateLight(float partialTick) {
        super.updateLight(partialTick);
        // Parts go through the same relight as the main instances by being passed as FlatLit.
        relight(parts.toArray(FlatLit[]::new));
    }

    @Override
    protected void _delete() {
        // Clearing after deletion keeps later light or crumbling calls from reaching deleted
        // instances.
        parts.forEach(Instance::delete);
        parts.clear();
        super._delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        super.collectCrumblingInstances(consumer);
        parts.forEach(consumer);
    }
}
