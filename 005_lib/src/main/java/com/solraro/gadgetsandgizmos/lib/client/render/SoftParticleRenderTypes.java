/*
 * The soft_particle core shader: particles that fade where they meet scene geometry instead of
 * cutting hard into it. The shader is loaded on each shader registration and replaced by the next.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Shader of soft-edged particles. */
public final class SoftParticleRenderTypes {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "soft_particle");
    /** Null until the first registration callback. */
    private static ShaderInstance shader;

    private SoftParticleRenderTypes() {}

    /** Loads the shader (a missing or broken file throws) and keeps the instance the event hands back. */
    public static void onRegisterShaders(RegisterShadersEvent evt) throws IOException {
        evt.registerShader(new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.PARTICLE),
                value -> shader = value);
    }
}
