/*
 * Renders Create fluid tanks, drawing one stacked fluid box per layer when the tank is a
 * controller, implements IndependentFluidContainer and has extra data TRUE; every other tank goes
 * through the parent renderer. Layer fractions come from FluidTankLayerLayout.layout and are
 * scaled into the interior between a base inset and a top inset. A horizontal variant instead
 * stacks those fractions across the tank's width, with the length running along a horizontal block
 * axis. Hologram rendering wraps renderSafe in a RetainedTankRenderer together with a revision
 * supplier.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankRenderer;

import java.util.List;
import java.util.function.LongSupplier;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.platform.NeoForgeCatnipServices;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** Fluid-tank block entity renderer that composites layers from an independent multi-type container. */
public class MultiFluidTankRenderer extends FluidTankRenderer implements HologramRendererProvider {
	/**
	 * Insets in block units: HULL keeps each horizontal side off the wall, and BOTTOM and TOP keep
	 * the fluid off the base and the roof.
	 */
	private static final float HULL = 9 / 128f;
	private static final float BOTTOM = 5 / 16f;
	private static final float TOP = 1 / 4f;

	public MultiFluidTankRenderer(BlockEntityRendererProvider.Context ctx) {
		super(ctx);
	}

	@Override
	public RetainedHologramRenderer createHologramRenderer(BlockEntity blockEntity) {
		// Only the exact class hands out a retained renderer, so a subclass gets null unless it
		// overrides this and calls createRetainedTankRenderer itself; a non-tank block entity also
		// gets null.
		return getClass() == MultiFluidTankRenderer.class && blockEntity instanceof FluidTankBlockEntity tank ? createRetainedTankRenderer(tank) : null;
	}

	protected final RetainedHologramRenderer createRetainedTankRenderer(FluidTankBlockEntity tank) {
		// Uses a constant revision of 0 for callers with no revision of their own.
		return createRetainedTankRenderer(tank, () -> 0L);
	}

	protected final RetainedHologramRenderer createRetainedTankRenderer(FluidTankBlockEntity tank, LongSupplier revision) {
		return new RetainedTankRenderer(tank, (blockEntity, partial, poses, buffers, light, overlay)
				-> renderSafe(blockEntity, partial, poses, buffers, light, overlay), revision);
	}

	@Override
	protected void renderSafe(FluidTankBlockEntity tank, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
		// The layered path needs all three conditions; failing any one falls back to the parent's
		// single-fluid drawing.
		if (tank instanceof IndependentFluidContainer && tank.isController() && Boolean.TRUE.equals(tank.getExtraData()))
			renderLayers(tank, partial, poses, buffers, light, this::renderLayer);
		else
			super.renderSafe(tank, partial, poses, buffers, light, overlay);
	}

	public static void renderLayers(FluidTankBlockEntity tank, float partial, PoseStack poses, MultiBufferSource buffers, int light, LayerRenderer renderer) {
		LerpedFloat level = tank.getFluidLevel();
		// Interpolates the animated level by the partial tick when there is one, otherwise uses
		// the raw fill state, so layers move smoothly with the tank's own animation.
		float fill = level == null ? tank.getFillState() : level.getValue(partial);
		// Interior levels span from BOTTOM above the base to TOP below the top of the tank.
		float height = tank.getHeight() - BOTTOM - TOP;
		// For a one-block tank the interior is 1 - 0.3125 - 0.25 = 0.4375; only a height of zero
		// or less returns without drawing.
		if (height <= 0f)
			return;
		FluidTank storage = tank.getTankInventory();
		List<FluidTankLayerLayout.Layer> layers = FluidTankLayerLayout.layout(storage, storage.getCapacity(), fill);
		float far = tank.getWidth() - HULL;
		for (FluidTankLayerLayout.Layer layer : layers) {
			// Layer bounds are fractions of the interior. In a one-block tank, a layer from 0.5 to
			// 1.0 spans 0.3125 + 0.21875 = 0.53125 up to 0.75.
			float bottom = BOTTOM + (float)(layer.bottom() * height);
			float top = BOTTOM + (float)(layer.top() * height);
			// Skips empty or inverted layers so no zero-height boxes reach the renderer.
			if (top <= bottom)
				continue;
			// The footprint runs from HULL to width - HULL on both x and z, filling the whole
			// interior of a multi-block tank.
			renderer.render(layer.fluid(), HULL, bottom, HULL, far, top, far, poses, buffers, light);
		}
	}

	public static void renderHorizontalLayers(FluidTankBlockEntity tank, Direction.Axis axis, float partial,
		PoseStack poses, MultiBufferSource buffers, int light) {
		LerpedFloat level = tank.getFluidLevel();
		float fill = level == null ? tank.getFillState() : level.getValue(partial);
		float cap = 1 / 4f;
		float wall = 9 / 128f;
		float floor = 1 / 16f;
		// The usable vertical span for width 1 is 1 - 0.140625 - 0.0625 = 0.796875, and layers
		// start at wall + floor = 0.1328125.
		float span = tank.getWidth() - 2 * wall - floor;
		if (span <= 0f)
			return;
		FluidTank storage = tank.getTankInventory();
		List<FluidTankLayerLayout.Layer> layers = FluidTankLayerLayout.layout(storage, storage.getCapacity(), fill);
		float lengthMin = cap;
		// Length runs from cap to height - cap along the axis; depth runs from wall to width -
		// wall across it.
		float lengthMax = cap + tank.getHeight() - 2 * cap;
		float depthMin = wall;
		float depthMax = wall + tank.getWidth() - 2 * wall;
		// X puts the length on x; any other axis puts it on z.
		boolean xAxis = axis == Direction.Axis.X;
		for (FluidTankLayerLayout.Layer layer : layers) {
			float bottom = wall + floor + (float)(layer.bottom() * span);
			float top = wall + floor + (float)(layer.top() * span);
			if (top <= bottom) continue;
			float x0 = xAxis ? lengthMin : depthMin;
			float y0 = bottom;
			float z0 = xAxis ? depthMin : lengthMin;
			float x1 = xAxis ? lengthMax : depthMax;
			float y1 = top;
			float z1 = xAxis ? depthMax : lengthMax;
			// Calls the static renderFluidLayer directly, so the overridable renderLayer hook is
			// not used on this path.
			renderFluidLayer(layer.fluid(), x0, y0, z0, x1, y1, z1, poses, buffers, light);
		}
	}

	public static Direction.Axis horizontalAxis(BlockState state) {
		// Only a property named "axis" whose values are Direction.Axis counts; the first match
		// decides the result.
		for (Property<?> property : state.getProperties()) {
			if (!"axis".equals(property.getName()) || property.getValueClass() != Direction.Axis.class)
				continue;
			// The unchecked cast holds because the value class was checked just above.
			Direction.Axis value = state.getValue((Property<Direction.Axis>)property);
			// A vertical axis yields null, the same as a state with no such property.
			return value.isHorizontal() ? value : null;
		}
		return null;
	}

	protected void renderLayer(FluidStack fluid, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
		PoseStack poses, MultiBufferSource buffers, int light) {
		// Overridable per-layer hook handed to renderLayers as the LayerRenderer; by default it
		// draws a plain fluid box.
		renderFluidLayer(fluid, minX, minY, minZ, maxX, maxY, maxZ, poses, buffers, light);
	}

	public static void renderFluidLayer(FluidStack fluid, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
		PoseStack poses, MultiBufferSource buffers, int light) {
		// Draws the box in the current pose's local space through Catnip's platform fluid
		// renderer.
		NeoForgeCatnipServices.FLUID_RENDERER.renderFluidBox(
				fluid, minX, minY, minZ, maxX, maxY, maxZ, buffers, poses, light, false, true);
	}

	@FunctionalInterface
	public interface LayerRenderer {
		void render(FluidStack fluid, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
			PoseStack poses, MultiBufferSource buffers, int light);
	}
}
