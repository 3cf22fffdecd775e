package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Builds quad render types for colour-effect geometry, either with the position-colour shader or a
 * caller-supplied shader, each in a translucent or an additive variant. The class extends
 * RenderStateShard to reach its protected shard constants. Every type it builds tests depth
 * without writing it, writes colour only and disables culling, so quads show from both sides
 * without hiding one another.
 */
public final class ColorEffectRenderTypes extends RenderStateShard {
    /**
     * Setup enables additive blending; clear turns blending off and restores the default function,
     * so later render types start from default state.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
            "gadgetsngizmos_effect_additive",
            () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            },
            () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * Shared instances handed out by untextured; each call to color builds a new RenderType.
     */
    private static final RenderType COLOR = color(false);
    private static final RenderType COLOR_ADDITIVE = color(true);

    private ColorEffectRenderTypes() {
        super("gadgetsngizmos_color_effect", () -> {
        }, () -> {
        });
    }

    public static RenderType color(boolean additive) {
        // Quads use a 4096-byte buffer, do not take part in block-breaking overlays and are sorted
        // on upload, which translucent drawing needs.
        return RenderType.create("gadgetsngizmos_color_effect_" + additive,
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(additive ? ADDITIVE : TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }

    public static RenderType untextured(boolean additive) {
        return additive ? COLOR_ADDITIVE : COLOR;
    }

    /**
     * Uses the same state as color, but with a caller-chosen name and vertex format and a shader
     * read through the supplier when the type is set up.
     */
    public static RenderType shader(String name, VertexFormat format,
            Supplier<ShaderInstance> shader, boolean additive) {
        return RenderType.create(name, format, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(shader))
                        .setTransparencyState(additive ? ADDITIVE : TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }

    /**
     * Copies the first float of a named uniform from one shader to another. It does nothing if
     * either shader, either uniform or the source buffer is missing.
     */
    public static void copyFloatUniform(ShaderInstance source, ShaderInstance target, String name) {
        if (source == null || target == null)
            return;
        Uniform from = source.getUniform(name);
        Uniform to = target.getUniform(name);
        if (from != null && to != null && from.getFloatBuffer() != null)
            to.set(from.getFloatBuffer().get(0));
    }

}
