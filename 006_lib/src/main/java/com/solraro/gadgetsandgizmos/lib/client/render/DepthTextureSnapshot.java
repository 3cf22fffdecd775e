/*
 * Copies the depth contents of the framebuffer currently bound for drawing into a texture this
 * object owns, so shaders can sample it. capture allocates the texture on first use and
 * reallocates storage only when the size changes; otherwise it overwrites the existing storage in
 * place. It then restores the previous read framebuffer and texture binding. close deletes the
 * texture and resets the cached size, so the next capture starts fresh.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/// Caches one framebuffer depth attachment as an independently sampleable
/// texture. It provides no depth write state and cannot affect Minecraft's
/// real depth buffer. The texture is valid only until the next capture or close.
public final class DepthTextureSnapshot implements AutoCloseable {

    private int texture;
    private int width;
    private int height;

    public int capture(
            final int x,
            final int y,
            final int width,
            final int height) {

        RenderSystem.assertOnRenderThreadOrInit();

        // A zero or negative size returns 0, a name GL never gives to a texture, and leaves all GL
        // state untouched.
        if (width <= 0 || height <= 0) {
            return 0;
        }

        // Both bindings are saved before any change, so the finally block can restore them even if
        // a GL call throws.
        final var previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final var previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        try {
            if (texture == 0) {
                texture = GlStateManager._genTexture();
            }
            GlStateManager._bindTexture(texture);
            // The current draw framebuffer becomes the read source, because both copy calls below
            // read from the read binding.
            GlStateManager._glBindFramebuffer(
                    GL30.GL_READ_FRAMEBUFFER,
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));

            // Only a size change redefines storage as 32-bit float depth. An unchanged size copies
            // into the existing storage, so a change of x or y alone never reallocates.
            if (this.width != width || this.height != height) {
                GL11.glCopyTexImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        GL30.GL_DEPTH_COMPONENT32F,
                        x,
                        y,
                        width,
                        height,
                        0);
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_NEAREST);
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER,
                        GL11.GL_NEAREST);
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_S,
                        GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_T,
                        GL12.GL_CLAMP_TO_EDGE);
                // Turning compare mode off lets a sampler return raw depth values instead of
                // comparison results.
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D,
                        GL14.GL_TEXTURE_COMPARE_MODE,
                        GL11.GL_NONE);
                this.width = width;
                this.height = height;
            } else {
                GL11.glCopyTexSubImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        0,
                        0,
                        x,
                        y,
                        width,
                        height);
            }

            return texture;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GlStateManager._bindTexture(previousTexture);
        }
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThreadOrInit();
        if (texture != 0) {
            GlStateManager._deleteTexture(texture);
        }
        texture = 0;
        width = 0;
        height = 0;
    }
}
