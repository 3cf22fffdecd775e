/*
 * Builds a Veil AdvancedFbo that wraps an existing RenderTarget's color and depth textures instead
 * of allocating new ones, so drawing through the wrapper lands in that target. It must run on the
 * render thread or during init. With stencil enabled, the depth texture is attached as a combined
 * depth-stencil through SharedDepthStencil, which never creates or frees a GL texture.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import foundry.veil.api.client.render.framebuffer.AdvancedFbo;
import foundry.veil.api.client.render.framebuffer.AdvancedFboTextureAttachment;
import foundry.veil.api.client.render.texture.TextureFilter;

import org.lwjgl.opengl.GL30;

public final class VeilSceneRenderTargets {
    private VeilSceneRenderTargets() {}

    public static AdvancedFbo wrap(RenderTarget target) {
        RenderSystem.assertOnRenderThreadOrInit();
        AdvancedFbo.Builder builder = AdvancedFbo.withSize(target.width, target.height)
                .addColorTextureWrapper(target.getColorTextureId());
        // A target without depth gets only its color texture wrapped.
        if (target.useDepth) {
            if (target.isStencilEnabled()) builder.setDepthBuffer(new SharedDepthStencil(target));
            else builder.setDepthTextureWrapper(target.getDepthTextureId());
        }
        return builder.build(true);
    }

    /** Depth-stencil attachment that reuses the target's existing texture instead of owning one. */
    private static final class SharedDepthStencil extends AdvancedFboTextureAttachment {
        private final int texture;

        private SharedDepthStencil(RenderTarget target) {
            super(GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_DEPTH_STENCIL, GL30.GL_DEPTH32F_STENCIL8,
                    target.width, target.height, 0, TextureFilter.CLAMP, null);
            // Holds the target's depth texture id, which getId returns in place of any texture of
            // its own.
            this.texture = target.getDepthTextureId();
        }

        @Override public int getId() { return texture; }
        /**
         * Both do nothing because the texture belongs to the RenderTarget: freeing the wrapper
         * must not delete it, and no new one should be allocated.
         */
        @Override public void create() {}
        @Override public void free() {}
    }
}
