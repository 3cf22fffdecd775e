package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import foundry.veil.api.client.render.framebuffer.AdvancedFbo;
import foundry.veil.api.client.render.framebuffer.AdvancedFboTextureAttachment;
import foundry.veil.api.client.render.texture.TextureFilter;

/**
 * Creates render targets matching another target's depth/stencil layout, and wraps render targets as
 * Veil FBOs. The render target owns the GL objects, while the wrapping {@link AdvancedFbo} only refers to them.
 */
public final class SceneRenderTargets {
	private SceneRenderTargets() {
	}

	/**
	 * The new target copies the source's depth flag, and enables stencil only when the source has
	 * both depth and stencil. Must run on the render thread or during init.
	 */
	public static TextureTarget createLike(RenderTarget source, int width, int height, boolean clearError) {
		RenderSystem.assertOnRenderThreadOrInit();
		TextureTarget target = new TextureTarget(width, height, source.useDepth, clearError);
		if (source.useDepth && source.isStencilEnabled()) {
			target.enableStencil();
		}
		return target;
	}

	/**
	 * Same layout rules as createLike, but the colour attachment is an RGBA32F texture.
	 */
	public static TextureTarget createPreciseLike(RenderTarget source, int width, int height, boolean clearError) {
		RenderSystem.assertOnRenderThreadOrInit();
		TextureTarget target = new PreciseTarget(width, height, source.useDepth, clearError);
		if (source.useDepth && source.isStencilEnabled()) {
			target.enableStencil();
		}
		return target;
	}

	/**
	 * Stencil state is compared only when depth is used, because stencil is enabled only alongside
	 * depth.
	 */
	public static boolean hasMatchingDepth(RenderTarget first, RenderTarget second) {
		return first.useDepth == second.useDepth
				&& (!first.useDepth || first.isStencilEnabled() == second.isStencilEnabled());
	}

	/** Wrap the render target's own color/depth attachments as a non-owning Veil FBO. */
	public static AdvancedFbo wrap(RenderTarget target) {
		RenderSystem.assertOnRenderThreadOrInit();
		AdvancedFbo.Builder builder = AdvancedFbo.withSize(target.width, target.height)
				.addColorTextureWrapper(target.getColorTextureId());
		if (target.useDepth) {
			// With stencil, the target's depth texture is attached through SharedDepthStencil
			// rather than a plain depth wrapper.
			if (target.isStencilEnabled()) {
				builder.setDepthBuffer(new SharedDepthStencil(target));
			} else {
				builder.setDepthTextureWrapper(target.getDepthTextureId());
			}
		}
		return builder.build(true);
	}

	/**
	 * Render target whose color attachment is reallocated as a floating-point RGBA32F texture with linear
	 * filtering.
	 */
	private static final class PreciseTarget extends TextureTarget {
		private PreciseTarget(int width, int height, boolean useDepth, boolean clearError) {
			super(width, height, useDepth, clearError);
		}

		@Override
		public void createBuffers(int width, int height, boolean clearError) {
			// The parent allocates the buffers first. The colour texture's storage is then
			// replaced with float data of the same size.
			super.createBuffers(width, height, clearError);
			GlStateManager._bindTexture(this.getColorTextureId());
			// GL_TEXTURE_2D, GL_RGBA32F, GL_RGBA, GL_FLOAT
			GlStateManager._texImage2D(3553, 0, 34836, width, height, 0,
					6408, 5126, null);
			// GL_LINEAR
			this.setFilterMode(9729);
			// Status is rechecked and contents cleared because the colour storage changed after
			// the parent's own setup.
			this.bindWrite(false);
			this.checkStatus();
			this.clear(clearError);
			this.unbindRead();
		}
	}

	/** Depth/stencil attachment that refers to the render target's texture without owning it. */
	private static final class SharedDepthStencil extends AdvancedFboTextureAttachment {
		private final int texture;

		private SharedDepthStencil(RenderTarget target) {
			super(33306, 34041, 36013,
					target.width, target.height, 0, TextureFilter.CLAMP, null);
			this.texture = target.getDepthTextureId();
		}

		@Override
		public int getId() {
			// Reports the render target's existing depth texture, so the FBO attaches it instead
			// of a new one.
			return this.texture;
		}

		/**
		 * No-op, so the FBO never allocates a texture of its own.
		 */
		@Override
		public void create() {
		}

		/**
		 * No-op because the render target owns the texture; freeing it here would delete it out
		 * from under the target.
		 */
		@Override
		public void free() {
		}
	}
}
