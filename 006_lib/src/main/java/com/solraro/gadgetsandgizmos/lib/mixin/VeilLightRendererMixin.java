/*
 * Just before Veil's light renderer first binds its framebuffer during render, asks
 * DynamicRenderBuffers to enable the albedo and normal dynamic buffers for this frame under the
 * renderer's buffer id. If that request fails, render is cancelled and returns false.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.DynamicRenderBuffers;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LightRenderer.class, remap = false)
public abstract class VeilLightRendererMixin {

    @Shadow @Final private static ResourceLocation BUFFER_ID;

    /**
     * ordinal 0 targets the first bind(boolean) call in render. require = 0 lets loading continue
     * if that call cannot be found, leaving the hook unapplied.
     */
    @Inject(
            method = "render",
            at = @At(value = "INVOKE", target = "Lfoundry/veil/api/client/render/framebuffer/AdvancedFbo;bind(Z)V", ordinal = 0),
            cancellable = true,
            require = 0)
    private void gadgetsngizmos$requireSceneBuffers(final CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value cancels the rest of render, so the framebuffer is never bound
        // that frame.
        if (!DynamicRenderBuffers.enableForFrame(
                VeilRenderSystem.renderer(),
                BUFFER_ID,
                DynamicBufferType.ALBEDO,
                DynamicBufferType.NORMAL)) callback.setReturnValue(false);
    }
}
