/*
 * Defines the one render type used to draw hologram terrain buffers. The class extends
 * RenderStateShard to reach its protected shard constants, and its private constructor is never
 * used to build render state.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class HologramRenderTypes extends RenderStateShard {

    /**
     * Block vertex format, drawn as quads, with a 1 << 18 byte buffer, neither crumbling nor
     * sorted. It uses the translucent shader, the mipmapped block atlas, translucent blending,
     * back-face culling, LEQUAL depth testing, colour and depth writes, and the lightmap.
     */
    private static final RenderType TERRAIN = RenderType.create(
            "gadgetsngizmos_hologram_terrain",
            DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS,
            1 << 18,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setLightmapState(LIGHTMAP)
                    .createCompositeState(false)
    );

    private HologramRenderTypes() {
        super("gadgetsngizmos_hologram", () -> {}, () -> {});
    }

    public static RenderType terrain() {
        return TERRAIN;
    }
}
