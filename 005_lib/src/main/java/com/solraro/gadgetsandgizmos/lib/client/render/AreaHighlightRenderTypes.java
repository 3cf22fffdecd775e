/*
 * The area_highlight core shader, which tints the faces of a highlighted block area. The shader
 * is loaded on each shader registration and replaced by the next.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Shader of highlighted world areas. */
public final class AreaHighlightRenderTypes {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "area_highlight");
    /** Null until the first registration callback. */
    private static ShaderInstance shader;

    private AreaHighlightRenderTypes() {}

    /** Loads the shader (a missing or broken file throws) and keeps the instance the event hands back. */
    public static void onRegisterShaders(RegisterShadersEvent evt) throws IOException {
        evt.registerShader(new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.POSITION_COLOR),
                value -> shader = value);
    }
}
