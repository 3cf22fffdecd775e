/*
 * Cancels two static VeilRenderSystem methods at their head during a capture. clearLevel returns
 * without running, and drawLights returns false instead of its computed result.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips Veil's level clear and light pass while a view capture is in progress.
 */
@Pseudo
@Mixin(targets = "foundry.veil.api.client.render.VeilRenderSystem", remap = false)
public abstract class ViewSceneVeilLevelMixin {
    @Inject(method = "clearLevel", at = @At("HEAD"), cancellable = true)
    private static void retainPrimaryLevel(CallbackInfo ci) {
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }

    /**
     * Setting a return value on a cancellable returnable callback also cancels the method, so none
     * of drawLights' body runs and callers receive false.
     */
    @Inject(method = "drawLights", at = @At("HEAD"), cancellable = true)
    private static void retainPrimaryLighting(CallbackInfoReturnable<Boolean> cir) {
        if (ViewSceneRenderer.isCapturing()) cir.setReturnValue(false);
    }
}
