/*
 * Lets particles spawned through the colour-effect particle type be drawn with a colour tint. The
 * special provider has the engine create the wrapped particle and records its options in a weak
 * map keyed by that particle. At draw time, renderType and wrap look the particle up in that map.
 * They pick an alpha or additive render type bound to the tint shader, and wrap the vertex
 * consumer so each vertex carries a tint. register must run on the mod event bus before the
 * provider and shader events fire.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectParticles;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class ColorEffectParticleRendering {
	/**
	 * Weak keys let entries disappear once the engine drops a particle.
	 */
	private static final Map<Particle, ColorEffectParticles.Options> EFFECTS = new WeakHashMap<>();
	/**
	 * The particle format extended with a Normal attribute, which carries the tint.
	 */
	private static final VertexFormat FORMAT = ColorEffectShader.withTint(DefaultVertexFormat.PARTICLE);
	/**
	 * Stays null until the shader event delivers it; the render types read it only when they begin
	 * drawing.
	 */
	private static ShaderInstance shader;
	private static final ParticleRenderType ALPHA = renderType(false);
	private static final ParticleRenderType ADDITIVE = renderType(true);

	private ColorEffectParticleRendering() {
	}

	public static void register(IEventBus bus) {
		ParticleRenderOrdering.registerAfterClouds(ALPHA);
		ParticleRenderOrdering.registerAfterClouds(ADDITIVE);
		bus.addListener((RegisterParticleProvidersEvent event) -> event.registerSpecial(
				ColorEffectParticles.TYPE.get(),
				(options, level, x, y, z, xd, yd, zd) -> {
					// The engine spawns the wrapped particle itself; it is only remembered here for tinting.
					Particle particle = Minecraft.getInstance().particleEngine.createParticle(options.original(), x, y, z, xd, yd, zd);
					if (particle != null)
						EFFECTS.put(particle, options);
					// Returning null means the provider adds no particle of its own; only the
					// wrapped particle exists.
					return null;
				}));
		bus.addListener((RegisterShadersEvent event) -> {
			try {
				// The tint shader is derived from the vanilla particle shader under the id
				// gadgetsngizmos:color_effect_particle, and the callback stores it in shader.
				event.registerShader(
						ColorEffectShader.create(event.getResourceProvider(),
								ResourceLocation.withDefaultNamespace("particle"),
								ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "color_effect_particle"), FORMAT), val -> shader = val);
			} catch (IOException err) {
				// A missing or broken shader stops loading instead of leaving shader null.
				throw new IllegalStateException("Failed to load color effect particle shader", err);
			}
		});
	}

	public static ParticleRenderType renderType(Particle particle) {
		ColorEffectParticles.Options opts = EFFECTS.get(particle);
		// Returns null for untracked particles or disabled groups. Otherwise an additive preset
		// selects ADDITIVE and any other preset selects ALPHA.
		return opts != null && ColorEffectParticles.enabled(opts.group()) ? opts.preset().additive() ? ADDITIVE : ALPHA : null;
	}

	public static VertexConsumer wrap(Particle particle, VertexConsumer buffer, int age, int lifetime, float partialTick) {
		ColorEffectParticles.Options opts = EFFECTS.get(particle);
		if (opts == null)
			return buffer;
		ClientLevel level = Minecraft.getInstance().level;
		// Uses game time when a level exists, so particles sharing a preset animate in step;
		// otherwise it falls back to the particle's own age.
		double time = level == null ? age + partialTick : level.getGameTime() + partialTick;
		// A disabled group is drawn with the DEFAULT preset rather than skipping the wrapper.
		ColorEffectPreset preset = ColorEffectParticles.enabled(opts.group()) ? opts.preset() : ColorEffectPreset.DEFAULT;
		// Progress is the share of the particle's life elapsed: age 5, partialTick 0.5 and
		// lifetime 20 give 0.275. A zero lifetime is treated as 1 to avoid division by zero.
		float progress = Math.clamp((age + partialTick) / Math.max(1, lifetime), 0, 1);
		return new ColorEffectVertexConsumer(buffer, preset, time, (x, y, z) -> progress, true);
	}

	private static ParticleRenderType renderType(boolean additive) {
		return new ParticleRenderType() {
			@Override
			public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
				RenderSystem.depthMask(true);
				RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
				RenderSystem.enableBlend();
				if (additive)
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
				else
					RenderSystem.defaultBlendFunc();
				// The supplier reads shader at draw time, after the shader event has filled it.
				RenderSystem.setShader(() -> shader);
				return tesselator.begin(VertexFormat.Mode.QUADS, FORMAT);
			}

			@Override
			public String toString() {
				return "gadgetsngizmos_color_effect_particle_" + additive;
			}
		};
	}
}
