/*
 * Creates offscreen texture targets that copy another target's depth and stencil setup, one of
 * them with a 16-bit float colour buffer, and saves and restores the GL framebuffer bindings and
 * viewport around offscreen drawing. Call saveBindings before binding another target, and run the
 * Runnable it returns once drawing is done.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class SceneRenderTargets {

  private SceneRenderTargets() {}

  /**
   * Reads the bindings and viewport straight from GL rather than from tracked state, so the
   * returned Runnable restores whatever was bound at call time, including bindings made outside
   * RenderSystem.
   */
  public static Runnable saveBindings() {
    RenderSystem.assertOnRenderThread();
    var draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    var read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    var viewport = new int[4];
    GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
    return () -> {
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
      RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    };
  }

  public static TextureTarget createLike(
      RenderTarget source,
      int width,
      int height,
      boolean clearError
  ) {
    RenderSystem.assertOnRenderThreadOrInit();
    var target = new TextureTarget(width, height, source.useDepth, clearError);
    // Stencil is copied only when the source also has depth, so a source with stencil flagged but
    // no depth yields a target without stencil.
    if (source.useDepth && source.isStencilEnabled()) target.enableStencil();
    return target;
  }

  public static TextureTarget createPreciseLike(
      RenderTarget source,
      int width,
      int height,
      boolean clearError
  ) {
    RenderSystem.assertOnRenderThreadOrInit();
    var target = new PreciseTarget(width, height, source.useDepth, clearError);
    if (source.useDepth && source.isStencilEnabled()) target.enableStencil();
    return target;
  }

  /**
   * Stencil is compared only when both targets have depth; for example, two targets without depth
   * match even if their stencil flags differ.
   */
  public static boolean hasMatchingDepth(RenderTarget first, RenderTarget second) {
    return first.useDepth == second.useDepth
        && (!first.useDepth || first.isStencilEnabled() == second.isStencilEnabled());
  }

  private static final class PreciseTarget extends TextureTarget {

    private PreciseTarget(int width, int height, boolean depth, boolean clearError) {
      super(width, height, depth, clearError);
    }

    @Override
    public void createBuffers(int width, int height, boolean clearError) {
      // The parent first allocates the colour texture, which is then reallocated in place as
      // RGBA16F with no initial data. The code then re-applies linear filtering, rebinds the
      // framebuffer, checks its status against the new storage and clears it.
      super.createBuffers(width, height, clearError);
      GlStateManager._bindTexture(getColorTextureId());
      GlStateManager._texImage2D(
          GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
          width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, null
      );
      setFilterMode(GL11.GL_LINEAR);
      bindWrite(false);
      checkStatus();
      clear(clearError);
      unbindRead();
    }
  }
}
