/*
 * Turns off culling of entities and block entities while a view scene is being captured. isCulled
 * is forced to false, and setOutOfCamera is skipped. Both injections use require = 0, so the mixin
 * still applies where a target class lacks the method, and remap = false matches the names exactly
 * as written.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disables culling of entities and block entities while a view scene is being captured. */
@Mixin(value = {Entity.class, BlockEntity.class}, priority = 900)
public abstract class ViewSceneEntityCullingMixin {

    @Inject(method = "isCulled", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void captureVisibility(CallbackInfoReturnable<Boolean> cir) {
        // Outside a capture, the original isCulled result stands.
        if (ViewSceneRenderer.isCapturing()) cir.setReturnValue(false);
    }

    @Inject(method = "setOutOfCamera", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void retainPlayerVisibility(boolean val, CallbackInfo ci) {
        // Cancelling leaves the existing out-of-camera flag untouched, so rendering for the scene
        // does not overwrite it.
        if (ViewSceneRenderer.isCapturing()) ci.cancel();
    }
}
