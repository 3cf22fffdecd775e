/*
 * The surface_floodlight core shader, which lights the surfaces a floodlight cone falls on. The
 * client bootstrap registers it by class name, so its failure is reported through OptionalModules
 * like the other optional steps.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Shader of floodlit surfaces. */
public final class SurfaceFloodlightRenderer {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "surface_floodlight");
    /** Null until the first registration callback. */
    private static ShaderInstance shader;

    private SurfaceFloodlightRenderer() {}

    /** Loads the shader (a missing or broken file throws) and keeps the instance the event hands back. */
    public static void registerShader(RegisterShadersEvent evt) throws IOException {
        evt.registerShader(new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP),
                value -> shader = value);
    }
}
