/*
 * Provides a quad render type in block vertex format with the mipped block atlas and lightmap,
 * drawn with the gadgetsngizmos desaturated_model shader. The shader field is set by
 * registerShader's callback and read lazily through a supplier, so the render type always uses the
 * most recently loaded instance.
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

public final class DesaturatedModelRenderTypes extends RenderStateShard {
    private static final ResourceLocation SHADER_ID =
        ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "desaturated_model");
    /**
     * Null until registerShader's callback runs, so the render type must not be drawn before the
     * first shader registration.
     */
    private static ShaderInstance shader;

    private static final RenderType CUTOUT = RenderType.create(
        "gadgetsngizmos_desaturated_model",
        DefaultVertexFormat.BLOCK,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
            .setTextureState(RenderStateShard.BLOCK_SHEET_MIPPED)
            .setLightmapState(LIGHTMAP)
            .createCompositeState(false));

    private DesaturatedModelRenderTypes() {
        super("gadgetsngizmos_desaturated_model", () -> {}, () -> {});
    }

    public static RenderType cutoutMipped() {
        return CUTOUT;
    }

    public static void registerShader(RegisterShadersEvent evt) throws IOException {
        // The shader is built with the BLOCK format so that it matches the render type's vertex
        // format.
        evt.registerShader(new ShaderInstance(evt.getResourceProvider(), SHADER_ID,
            DefaultVertexFormat.BLOCK), val -> shader = val);
    }
}
