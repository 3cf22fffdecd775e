/*
 * While ViewSceneRenderer is capturing, Distant Horizons' Iris accessor reports that no shader
 * pack is in use, no shadow pass is running and reverse Z is off. Outside capture the original
 * methods run unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.neoforge.wrappers.modAccessor.IrisAccessor", remap = false)
public abstract class ViewSceneDistantHorizonsIrisMixin {
    @Inject(
            method = {"isShaderPackInUse", "isRenderingShadowPass", "isReverseZDuringShaders"},
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void nativeCapture(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the method, so the real Iris query never runs
        // during capture.
        if (ViewSceneRenderer.isCapturing()) cir.setReturnValue(false);
    }
}
