/*
 * Hooks the head of the static onWorldRender handler and returns before any of its body runs
 * whenever ViewSceneRenderer.isCapturing() is true; outside a capture the handler runs unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Embers' world render handler while a view capture is in progress.
 */
@Pseudo
@Mixin(targets = "com.rekindled.embers.EmbersClientEvents", remap = false)
public abstract class ViewSceneEmbersDepthMixin {
    @Inject(method = "onWorldRender", at = @At("HEAD"), cancellable = true, require = 0)
    private static void primaryParticleDepth(CallbackInfo ci) {
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
