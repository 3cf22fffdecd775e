/*
 * Maps layer fractions from FluidTankLayerLayout, computed from the tank inventory and the
 * interpolated fluid level, into the vertical space between fixed bottom and top insets. Each
 * layer with thickness is drawn as one fluid box, inset from the side walls by HULL. Only a
 * controller whose extra data is Boolean.TRUE takes the layered path.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankRenderer;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.platform.NeoForgeCatnipServices;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Create tank renderer that draws every fluid of an independent-fluid
 * controller tank as its own layer. Other tanks use Create's rendering.
 */
public class MultiFluidTankRenderer extends FluidTankRenderer {
    private static final float HULL = 0.0703125F;
    /**
     * Bottom and top insets are 5/16 and 4/16 of a block, kept clear of fluid.
     */
    private static final float BOTTOM = 5.0F / 16.0F;
    private static final float TOP = 4.0F / 16.0F;

    public MultiFluidTankRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderSafe(FluidTankBlockEntity tank, float partial,
                              PoseStack poses, MultiBufferSource buffers,
                              int light, int overlay) {
        if (!(tank instanceof IndependentFluidContainer)
            || !tank.isController()
            || !Boolean.TRUE.equals(tank.getExtraData())) {
            super.renderSafe(tank, partial, poses, buffers, light, overlay);
            return;
        }
        LerpedFloat level = tank.getFluidLevel();
        // A null level draws nothing, and Create's renderer is not used as a fallback either.
        if (level == null) return;
        // Example: a tank 3 high leaves 3 - 0.3125 - 0.25 = 2.4375 for fluid, and a tank too short
        // to leave positive space draws nothing.
        float height = tank.getHeight() - BOTTOM - TOP;
        if (height <= 0.0F) return;
        FluidTank storage = tank.getTankInventory();
        List<FluidTankLayerLayout.Layer> layers = FluidTankLayerLayout
            .layout(storage, storage.getCapacity(), level.getValue(partial));
        // x and z share the same bounds, so every layer covers a square footprint.
        float far = tank.getWidth() - HULL;
        for (FluidTankLayerLayout.Layer layer : layers) {
            // Example: a layer from 0 to 0.4 in that 3-high tank spans 0.3125 to 1.2875.
            float bottom = BOTTOM + (float) (layer.bottom() * height);
            float top = BOTTOM + (float) (layer.top() * height);
            // Skips layers with no thickness after float conversion.
            if (top <= bottom) continue;
            renderLayer(layer.fluid(), HULL, bottom, HULL, far, top, far,
                poses, buffers, light);
        }
    }

    /**
     * Protected so that a subclass can change how a single layer is drawn without redoing the
     * layout.
     */
    protected void renderLayer(FluidStack fluid, float minX, float minY,
                               float minZ, float maxX, float maxY, float maxZ,
                               PoseStack poses, MultiBufferSource buffers,
                               int light) {
        NeoForgeCatnipServices.FLUID_RENDERER.renderFluidBox(fluid, minX, minY,
            minZ, maxX, maxY, maxZ, buffers, poses, light, false, true);
    }
}
