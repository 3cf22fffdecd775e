/*
 * Exposes RenderSystem's table of shader texture ids per sampler unit, so render scopes can save
 * it and set each unit back.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface ViewSceneRenderSystemAccess {
    @Accessor("shaderTextures")
    static int[] gadgetsngizmos$textures() {
        // Mixin replaces this body; the throw is reached only if the accessor was not applied.
        throw new UnsupportedOperationException();
    }
}
