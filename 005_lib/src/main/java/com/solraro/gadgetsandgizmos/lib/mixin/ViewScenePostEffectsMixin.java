/*
 * Adds two hooks to Cherenkov's onRenderStage. The head injection returns early during a capture,
 * so the wrapped ensureResources call below is only reached outside captures. That call runs
 * between a SceneRenderTargets.saveBindings snapshot and its restore.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTargets;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses Cherenkov's render-stage effects while a view capture is in progress, and restores
 * the render target bindings after Cherenkov allocates its resources.
 */
@Pseudo
@Mixin(targets = "net.multyfora.sta.cherenkov.CherenkovRenderer", remap = false)
public abstract class ViewScenePostEffectsMixin {
    @Inject(method = "onRenderStage", at = @At("HEAD"), cancellable = true, require = 0)
    private static void primaryScreenEffects(CallbackInfo ci) {
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }

    @WrapOperation(method = "onRenderStage", at = @At(value = "INVOKE",
            target = "Lnet/multyfora/sta/cherenkov/CherenkovRenderer;ensureResources(IILnet/multyfora/sta/cherenkov/CherenkovRenderer$Tier;)V"), require = 0)
    private static void preserveAllocationTarget(int width, int height, @Coerce Object tier,
            Operation<Void> original) {
        Runnable restore = SceneRenderTargets.saveBindings();
        // The restore sits in finally, so the saved bindings come back even if ensureResources
        // throws.
        try { original.call(width, height, tier); } finally { restore.run(); }
    }
}
