/*
 * Filters what Distant Horizons' OverrideInjector.get returns. While ViewSceneRenderer is
 * capturing, a non-null result whose class is in the Iris package is replaced with null. The hook
 * is placed at RETURN so the real lookup finishes first and its result can be inspected.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector", remap = false)
public abstract class ViewSceneDistantHorizonsOverridesMixin {
    @Inject(
            method = "get",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void nativeCaptureOverrides(CallbackInfoReturnable<Object> cir) {
        // Hide overrides supplied by Iris while capturing.
        Object val = cir.getReturnValue();
        // The null check keeps getClass from throwing, and a null result is passed through
        // untouched.
        if (ViewSceneRenderer.isCapturing()
                && val != null && val.getClass().getName().startsWith("net.irisshaders.iris.")) {
            cir.setReturnValue(null);
        }
    }
}
