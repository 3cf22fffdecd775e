/*
 * Renders Create fluid tanks, drawing each stored fluid as its own stacked box when the tank is
 * the controller of an independent fluid container flagged by its extra data, and deferring to
 * Create's renderer in every other case. Layer extents come from FluidTankLayerLayout as fractions
 * of the fillable height. Retained hologram renderers created here draw through the same
 * renderSafe.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankRenderer;

import java.util.function.LongSupplier;

import net.createmod.catnip.platform.NeoForgeCatnipServices;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Tank renderer that draws one fluid box per mixed layer for independent fluid containers,
 * and falls back to Create's renderer otherwise.
 */
public class MultiFluidTankRenderer extends FluidTankRenderer implements HologramRendererProvider {
    /**
     * Inset of the fluid box from the tank's sides in blocks; BOTTOM and TOP are the unfilled
     * heights below and above the fluid.
     */
    private static final float HULL = 0.0703125F;
    private static final float BOTTOM = 0.3125F;
    private static final float TOP = 0.25F;

    public MultiFluidTankRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public RetainedHologramRenderer createHologramRenderer(BlockEntity blockEntity) {
        // Only instances of exactly this class answer; subclasses get null unless they override
        // this method.
        return getClass() == MultiFluidTankRenderer.class && blockEntity instanceof FluidTankBlockEntity tank
                ? createRetainedTankRenderer(tank)
                : null;
    }

    protected final RetainedHologramRenderer createRetainedTankRenderer(FluidTankBlockEntity blockEntity) {
        // Without a revision source, a constant 0 is supplied.
        return createRetainedTankRenderer(blockEntity, () -> 0L);
    }

    protected final RetainedHologramRenderer createRetainedTankRenderer(FluidTankBlockEntity blockEntity,
            LongSupplier revision) {
        return new RetainedTankRenderer(blockEntity,
                (tank, partialTicks, pose, buffers, light, overlay) ->
                        renderSafe((FluidTankBlockEntity) tank, partialTicks, pose, buffers, light, overlay),
                revision);
    }

    @Override
    protected void renderSafe(FluidTankBlockEntity blockEntity, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay) {
        // Falls back unless all three hold; extra data that is null or false both fall back.
        if (!(blockEntity instanceof IndependentFluidContainer) || !blockEntity.isController()
                || !Boolean.TRUE.equals(blockEntity.getExtraData())) {
            super.renderSafe(blockEntity, partialTicks, ms, buffer, light, overlay);
            return;
        }

        var level = blockEntity.getFluidLevel();
        if (level == null) {
            return;
        }
        // E.g. a tank three blocks tall has 3 − 0.3125 − 0.25 = 2.4375 blocks of fillable height.
        float totalHeight = blockEntity.getHeight() - BOTTOM - TOP;
        if (totalHeight <= 0) {
            return;
        }
        var tank = blockEntity.getTankInventory();
        // The level interpolated for this frame is passed, so the layers follow the animated fill
        // level.
        var layers = FluidTankLayerLayout.layout(tank, tank.getCapacity(), level.getValue(partialTicks));
        float far = blockEntity.getWidth() - HULL;
        for (var segment : layers) {
            // A segment from 0 to 0.5 in a 2.4375-block span gives Y from 0.3125 to 1.53125.
            float minY = BOTTOM + (float) (segment.bottom() * totalHeight);
            float maxY = BOTTOM + (float) (segment.top() * totalHeight);
            // Zero-height or inverted layers are skipped so no empty box is drawn.
            if (maxY > minY) {
                renderLayer(segment.fluid(), HULL, minY, HULL,
                        far, maxY, far,
                        ms, buffer, light);
            }
        }
    }

    protected void renderLayer(FluidStack fluid, float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ, PoseStack ms, MultiBufferSource buffer, int light) {
        NeoForgeCatnipServices.FLUID_RENDERER.renderFluidBox(fluid, minX, minY, minZ, maxX, maxY, maxZ,
                buffer, ms, light, false, true);
    }
}
