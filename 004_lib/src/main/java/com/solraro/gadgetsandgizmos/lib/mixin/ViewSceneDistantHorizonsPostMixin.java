/*
 * Cancels the render method of Distant Horizons' SSAO, TAA and fog post-processing renderers
 * whenever ViewSceneRenderer is capturing. Both the plain and the _neoforge-suffixed class names
 * are listed so that whichever one exists is matched. @Pseudo and require = 0 stop the classes
 * that are absent from failing the mixin.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.ssao.GlDhSSAORenderer",
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.ssao.GlDhSSAORenderer_neoforge",
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.antialiasing.GlDhTaaRenderer",
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.antialiasing.GlDhTaaRenderer_neoforge",
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.fog.GlDhFogRenderer",
        "com.seibel.distanthorizons.common.render.openGl.postProcessing.fog.GlDhFogRenderer_neoforge"
}, remap = false)
public abstract class ViewSceneDistantHorizonsPostMixin {
    @Inject(
            method = "render",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void skipCapturePost(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole pass for that call. Outside capture the renderer runs
        // normally.
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
