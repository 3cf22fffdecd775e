/*
 * Intercepts RenderBuffers' bufferSource and crumblingBufferSource getters. When the instance is
 * the one ViewSceneRenderer reports as its capture target, the getter returns that instance's own
 * field directly. For any other instance, the original getter body runs. Priority 2000 orders this
 * mixin relative to others applied to the same class.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderBuffers.class, priority = 2000)
public abstract class ViewSceneRenderBuffersMixin {

    /**
     * Shadowing the private final fields lets the injections return them without calling the
     * getters being intercepted.
     */
    @Shadow @Final private MultiBufferSource.BufferSource bufferSource;
    @Shadow @Final private MultiBufferSource.BufferSource crumblingBufferSource;

    /** While this instance is the scene's capture target, hand out its own buffer source. */
    @Inject(method = "bufferSource", at = @At("HEAD"), cancellable = true)
    private void captureEntities(CallbackInfoReturnable<MultiBufferSource.BufferSource> cir) {
        // This is an identity comparison. The cast through Object is needed because the mixin
        // class is not a RenderBuffers at compile time.
        if (ViewSceneRenderer.captureBuffers() == (RenderBuffers) (Object) this) {
            cir.setReturnValue(bufferSource);
        }
    }

    /** Same for the crumbling buffer source. */
    @Inject(method = "crumblingBufferSource", at = @At("HEAD"), cancellable = true)
    private void captureDamage(CallbackInfoReturnable<MultiBufferSource.BufferSource> cir) {
        if (ViewSceneRenderer.captureBuffers() == (RenderBuffers) (Object) this) {
            cir.setReturnValue(crumblingBufferSource);
        }
    }
}
