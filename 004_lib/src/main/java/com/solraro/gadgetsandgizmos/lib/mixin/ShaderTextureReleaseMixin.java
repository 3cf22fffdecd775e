/*
 * Tells ShaderTextureBindings to clear references to a GL texture id just before GlStateManager
 * deletes it. Both the single-id and array deletion paths are covered.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.solraro.gadgetsandgizmos.lib.client.render.ShaderTextureBindings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlStateManager.class)
public abstract class ShaderTextureReleaseMixin {
    @Inject(method = "_deleteTexture", at = @At("HEAD"))
    private static void clearTexture(int id, CallbackInfo ci) {
        ShaderTextureBindings.clearReferences(id);
    }

    @Inject(method = "_deleteTextures", at = @At("HEAD"))
    private static void clearTextures(int[] ids, CallbackInfo ci) {
        // Every id in the array is cleared, in order, before the original deletion runs.
        for (var id : ids) {
            ShaderTextureBindings.clearReferences(id);
        }
    }
}
