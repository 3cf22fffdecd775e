/*
 * Cancels Sable's static renderShadowMap at its head whenever ViewSceneRenderer.isCapturing() is
 * true, so none of its body runs during a capture; outside captures it runs unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Sable's sky-light shadow map rendering while a view capture is in progress, so the
 * player's shadow map is kept.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.render.sky_light_shadow.SableSkyLightShadows", remap = false)
public abstract class ViewSceneSableSkyShadowMixin {
    @Inject(method = "renderShadowMap", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void retainPlayerShadows(CallbackInfo ci) {
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
