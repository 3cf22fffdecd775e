// Stand-in for Minecraft client: the render types of the block and item sheets, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private static final RenderType TRANSLUCENT_CULL_BLOCK = RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType CUTOUT_BLOCK = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);

    private Sheets() {
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK;
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK;
    }
}
