/*
 * A Create oriented rotating visual whose model instance carries a fixed RGB colour. The colour is
 * set on construction and set again after every base update, so it holds across updates.
 * setModelFacing lets owners reorient the model after it has been built.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.OrientedRotatingVisual;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.Direction;

public class ColoredOrientedRotatingVisual<T extends KineticBlockEntity> extends OrientedRotatingVisual<T> {
	private final int color;

	public ColoredOrientedRotatingVisual(VisualizationContext ctx, T blockEntity, float partialTick,
			Direction modelFacing, Direction facing, Model model, int color) {
		super(ctx, blockEntity, partialTick, modelFacing, facing, model);
		// Masks off the alpha byte, so 0xFF336699 becomes 0x336699.
		this.color = color & 0x00FFFFFF;
		rotatingModel.colorRgb(this.color).setChanged();
	}

	public final void setModelFacing(Direction modelFacing, Direction facing) {
		// Rotates from the model's facing to the target facing and marks the instance changed so
		// the new orientation takes effect.
		rotatingModel.rotation.rotationTo(modelFacing.getStepX(), modelFacing.getStepY(), modelFacing.getStepZ(),
				facing.getStepX(), facing.getStepY(), facing.getStepZ());
		rotatingModel.setChanged();
	}

	@Override
	public void update(float partialTick) {
		super.update(partialTick);
		rotatingModel.colorRgb(color).setChanged();
	}
}
