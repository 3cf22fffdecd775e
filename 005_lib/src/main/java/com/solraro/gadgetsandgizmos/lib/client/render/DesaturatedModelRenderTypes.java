/*
 * Supplies render types that draw baked block-format models through the desaturated_model shader:
 * two translucent variants built by ColorEffectRenderTypes and one cutout variant built here. All
 * three share a single ShaderInstance, which registerShader installs from the shader registration
 * event. Each shader supplier writes its own AlphaCutoff value (0.01 for the translucent variants,
 * 0.5 for cutout) into that shared instance just before returning it, so the uniform always holds
 * the value of the render type set up most recently.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Render types that draw baked models through the desaturated model shader. */
public final class DesaturatedModelRenderTypes extends RenderStateShard {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "gadgetsngizmos", "desaturated_model");
    /**
     * Null until the registration callback runs, and replaced each time shaders are registered
     * again.
     */
    private static ShaderInstance shader;

    private static final RenderType TRANSLUCENT = ColorEffectRenderTypes.texturedShader(
            "gadgetsngizmos_desaturated_translucent_model",
            () -> shader(0.01f),
            false);

    private static final RenderType ADDITIVE = ColorEffectRenderTypes.texturedShader(
            "gadgetsngizmos_desaturated_additive_model",
            () -> shader(0.01f),
            true);

    /**
     * Uses a 1536-byte buffer size, with crumbling and upload sorting both disabled.
     */
    private static final RenderType CUTOUT = RenderType.create(
            "gadgetsngizmos_desaturated_model",
            DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(new ShaderStateShard(() -> shader(0.5f)))
                    .setTextureState(BLOCK_SHEET_MIPPED)
                    .setLightmapState(LIGHTMAP)
                    .createCompositeState(false));

    private DesaturatedModelRenderTypes() {
        // Subclassing RenderStateShard gives access to protected shards such as BLOCK_SHEET_MIPPED
        // and LIGHTMAP. The shown code never calls this constructor.
        super("gadgetsngizmos_desaturated_model", () -> {
        }, () -> {
        });
    }

    public static RenderType cutoutMipped() {
        return CUTOUT;
    }

    public static RenderType translucent(final boolean additive) {
        return additive ? ADDITIVE : TRANSLUCENT;
    }

    private static ShaderInstance shader(final float alphaCutoff) {
        // Before the shader is loaded, or if it lacks the uniform, nothing is set and the current
        // value (possibly null) is returned.
        if (shader != null && shader.getUniform("AlphaCutoff") != null) {
            shader.getUniform("AlphaCutoff").set(alphaCutoff);
        }
        return shader;
    }

    public static void registerShader(final RegisterShadersEvent evt) throws IOException {
        evt.registerShader(
                new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.BLOCK),
                val -> shader = val);
    }
}
