/*
 * Replaces the rendering of fluid tank block entities drawn through any SafeBlockEntityRenderer
 * other than Create's own FluidTankRenderer. When MultiFluidTanks reports the tank as layered,
 * MultiFluidTankRenderer draws the fluid in layers and the normal render is cancelled.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.render.MultiFluidTankRenderer;
import com.solraro.gadgetsandgizmos.lib.create.MultiFluidTanks;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankRenderer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SafeBlockEntityRenderer.class, remap = false)
public abstract class CreateFluidVesselRendererMixin {
    @Inject(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$vesselLayers(BlockEntity be, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        // Returning early leaves everything else, including FluidTankRenderer itself, on its
        // normal render path.
        if (!(be instanceof FluidTankBlockEntity tank) || ((Object) this) instanceof FluidTankRenderer) return;
        // A non-null horizontal axis from the block state selects layers along that axis; null
        // means an upright vessel drawn with renderFluidLayer.
        if (!MultiFluidTanks.layered(tank)) return; Direction.Axis axis = MultiFluidTankRenderer.horizontalAxis(tank.getBlockState());
        if (axis != null) MultiFluidTankRenderer.renderHorizontalLayers(tank, axis, partial, poses, buffers, light);
        else MultiFluidTankRenderer.renderLayers(tank, partial, poses, buffers, light, MultiFluidTankRenderer::renderFluidLayer);
        // Cancelling only after the layered drawing keeps the default renderer from drawing the
        // fluid a second time.
        ci.cancel();
    }
}
