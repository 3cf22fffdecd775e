/*
 * Applies to both Voxy's NodeCleaner and DownloadStream, cancelling each class's instance tick at
 * its head while a capture is active; outside captures both tick normally.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the ticks of Voxy's node cleaner and download stream while a view capture is in progress.
 */
@Pseudo
@Mixin(targets = {
        "me.cortex.voxy.client.core.rendering.hierachical.NodeCleaner",
        "me.cortex.voxy.client.core.rendering.util.DownloadStream"
}, remap = false)
public abstract class ViewSceneVoxyMaintenanceMixin {
    // The same method name is targeted in both classes, and require = 0 keeps loading if either
    // class or method is missing.
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void retainWorldUpdates(CallbackInfo ci) {
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
