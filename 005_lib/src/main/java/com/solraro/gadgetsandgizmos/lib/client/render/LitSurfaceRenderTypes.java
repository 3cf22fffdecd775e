/*
 * Builds and caches one RenderType per texture: quads in POSITION_COLOR_TEX_LIGHTMAP using the
 * text shader, translucent, unculled, lightmapped and depth-tested with LEQUAL; extending
 * RenderStateShard gives access to its protected shard constants.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class LitSurfaceRenderTypes extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> TEXTURES = new HashMap<>();
    private LitSurfaceRenderTypes() { super("gadgetsngizmos_lit_surface", () -> {}, () -> {}); }
    /**
     * Vanilla white texture, so vertex color alone decides the result.
     */
    public static RenderType color() { return texture(ResourceLocation.withDefaultNamespace("textures/misc/white.png")); }
    public static RenderType texture(ResourceLocation texture) {
        // The two false flags turn off crumbling and upload sorting; 1536 is the buffer size.
        return TEXTURES.computeIfAbsent(texture, key -> RenderType.create("gadgetsngizmos_lit_surface_texture", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false, false, RenderType.CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER).setTextureState(new TextureStateShard(key, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP).setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false)));
    }
}
