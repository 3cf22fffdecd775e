/*
 * Builds render types that draw a texture through a custom scene shader. registerShader creates
 * that shader during shader registration and stores it in a static field, which the shader state
 * shard reads lazily. Types from opaqueTexture therefore need registration to have run before they
 * draw. The nested shader adds a check that reports whether Iris's shadow renderer is active.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Render type for opaque, unculled scene textures drawn with the mod's own scene shader.
 */
public final class SceneRenderTypes extends RenderStateShard {
	private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos",
			"scene_texture");
	/**
	 * Stays null until registerShader's callback runs, and is replaced whenever shaders are
	 * registered again.
	 */
	private static ShaderInstance shader;
	/**
	 * The supplier reads the field at draw time, so the shard picks up whichever shader was loaded
	 * last.
	 */
	private static final ShaderStateShard SCENE_SHADER = new ShaderStateShard(() -> shader);

	/**
	 * The class extends RenderStateShard only to reach its protected shard types and constants,
	 * and it is never instantiated.
	 */
	private SceneRenderTypes() {
		super("gadgetsngizmos_scene_texture", () -> {}, () -> {});
	}

	/**
	 * Each call builds a new RenderType with a 1536-byte buffer, blurred unmipmapped texture
	 * sampling, no blending and both faces drawn.
	 */
	public static RenderType opaqueTexture(ResourceLocation texture) {
		return RenderType.create("gadgetsngizmos_scene_texture", DefaultVertexFormat.POSITION_TEX_COLOR,
				VertexFormat.Mode.QUADS, 1536, false, false,
				RenderType.CompositeState.builder().setShaderState(SCENE_SHADER)
						.setTextureState(new TextureStateShard(texture, true, false))
						.setTransparencyState(NO_TRANSPARENCY)
						.setCullState(NO_CULL)
						.createCompositeState(false));
	}

	public static void registerShader(RegisterShadersEvent evt) throws IOException {
		evt.registerShader(new SceneShader(evt.getResourceProvider()), loaded -> shader = loaded);
	}

	/**
	 * Scene shader that Iris skips while its shadow pass is active. Iris's shadow renderer is looked up
	 * reflectively so that Iris remains optional.
	 */
	private static final class SceneShader extends ShaderInstance {
		private Field shadowPass;
		private boolean shadowPassChecked;

		private SceneShader(ResourceProvider resources) throws IOException {
			super(resources, SHADER_ID, DefaultVertexFormat.POSITION_TEX_COLOR);
		}

		public boolean iris$shouldSkipThis() {
			// The flag is set before the lookup, so the lookup runs once: if the class is missing,
			// shadowPass stays null and later calls return false at once.
			if (!this.shadowPassChecked) {
				this.shadowPassChecked = true;
				try {
					this.shadowPass = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer", false,
							this.getClass().getClassLoader()).getField("ACTIVE");
				} catch (ClassNotFoundException err) {
					return false;
				} catch (NoSuchFieldException err) {
					// The class exists but lacks the field, so this fails loudly instead of
					// quietly never skipping.
					throw new IllegalStateException("Iris shadow pass contract is unavailable", err);
				}
			}
			try {
				// ACTIVE is static, so it is read with a null receiver.
				return this.shadowPass != null && this.shadowPass.getBoolean(null);
			} catch (IllegalAccessException err) {
				throw new IllegalStateException("Iris shadow pass could not be read", err);
			}
		}
	}
}
