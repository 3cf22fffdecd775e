// Stand-in for Minecraft client: the lightmap texture, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    private final ResourceLocation lightTextureLocation = ResourceLocation.withDefaultNamespace("dynamic/light_map_1");
    public LightTexture() {
    }

    public LightTexture(GameRenderer renderer, net.minecraft.client.Minecraft minecraft) {
    }

    /** Recomputes the lightmap for the level being drawn (plain: nothing to compute). */
    public void updateLightTexture(float partialTicks) {
    }

    public void close() {
    }
}
