/*
 * Changes Voxy's HierarchicalOcclusionTraverser while ViewSceneRenderer is capturing. The
 * build-task count read in uploadUniform is replaced by a fixed value, and
 * downloadResetRequestQueue is cancelled outright. Outside capture both hooks pass straight
 * through to the original code.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.rendering.hierachical.HierarchicalOcclusionTraverser", remap = false)
public abstract class ViewSceneVoxyTraversalMixin {
    /**
     * Only the getTaskCount call inside uploadUniform is wrapped, so other callers of getTaskCount
     * still get the real count.
     */
    @WrapOperation(
            method = "uploadUniform",
            at = @At(value = "INVOKE", target = "Lme/cortex/voxy/client/core/rendering/building/RenderGenerationService;getTaskCount()I"),
            require = 0,
            remap = false
    )
    private int retainLoadedGeometry(@Coerce Object service, Operation<Integer> original) {
        // While capturing, report a fixed task count of 4000 instead of the real one.
        return ViewSceneRenderer.isCapturing() ? 4_000 : original.call(service);
    }

    @Inject(
            method = "downloadResetRequestQueue",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void skipCameraRequests(CallbackInfo ci) {
        // Cancelling at HEAD means the reset-request queue is not downloaded at all during
        // capture.
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
