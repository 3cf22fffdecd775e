// Stand-in for Minecraft client: how a group of particles is drawn, written from this project's calls; not the real API.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = (tesselator, textures) -> null;
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = (tesselator, textures) -> null;
    ParticleRenderType CUSTOM = (tesselator, textures) -> null;
    ParticleRenderType NO_RENDER = (tesselator, textures) -> null;

    BufferBuilder begin(Tesselator tesselator, TextureManager textures);

    default boolean isTranslucent() {
        return true;
    }
}
