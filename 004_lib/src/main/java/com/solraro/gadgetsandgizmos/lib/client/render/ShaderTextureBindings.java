/*
 * Clears every shader texture slot, read through a mixin accessor, that still holds the given
 * texture id. Ids of zero or below are ignored, and the call must run on the render thread or
 * during init.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solraro.gadgetsandgizmos.lib.mixin.ViewSceneRenderSystemAccess;

public final class ShaderTextureBindings {
    private ShaderTextureBindings() { }

    public static void clearReferences(int texture) {
        RenderSystem.assertOnRenderThreadOrInit();
        if (texture <= 0) return;
        int[] textures = ViewSceneRenderSystemAccess.gadgetsngizmos$textures();
        for (int idx = 0; idx < textures.length; idx++)
            if (textures[idx] == texture) textures[idx] = 0;
    }
}
