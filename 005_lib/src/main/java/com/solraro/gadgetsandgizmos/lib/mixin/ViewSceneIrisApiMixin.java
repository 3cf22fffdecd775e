/*
 * Overrides the boolean that Iris' isShaderPackInUse hands back on every return path. Iris' own
 * answer is passed through ViewShaderCompat.shaderPackInUse, and whatever that returns is what
 * every caller sees.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewShaderCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ViewShaderCompat} decide the answer of Iris' "shader pack in use" query, based on
 * the value Iris itself returned.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.apiimpl.IrisApiV0Impl", remap = false)
public abstract class ViewSceneIrisApiMixin {
    /**
     * Injecting at RETURN means Iris has already computed its answer, which getReturnValue
     * supplies. require = 0 keeps loading when Iris or the method is absent.
     */
    @Inject(method = "isShaderPackInUse", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void retainPlayerShaderPack(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(ViewShaderCompat.shaderPackInUse(cir.getReturnValue()));
    }
}
