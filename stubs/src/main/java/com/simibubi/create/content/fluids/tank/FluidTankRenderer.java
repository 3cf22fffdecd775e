// Stand-in for Create: the renderer of fluid tanks (plain: draws nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.tank;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class FluidTankRenderer extends SafeBlockEntityRenderer<FluidTankBlockEntity> {
    public FluidTankRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Plain: the fluid is not drawn. */
    @Override
    protected void renderSafe(FluidTankBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers,
            int light, int overlay) {
    }
}
