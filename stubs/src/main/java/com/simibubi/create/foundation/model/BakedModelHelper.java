// Stand-in for Create: helpers that rework baked quads, written from this project's calls; not the real API.
package com.simibubi.create.foundation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class BakedModelHelper {
    private BakedModelHelper() {
    }

    /**
     * The quads with each sprite replaced by what the function gives for it; a replaced quad's UVs are moved from
     * their place in the old sprite to the same place in the new one. Quads whose sprite stays are kept as they are.
     */
    public static List<BakedQuad> swapSprites(List<BakedQuad> quads, UnaryOperator<TextureAtlasSprite> swap) {
        List<BakedQuad> result = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            TextureAtlasSprite from = quad.getSprite();
            TextureAtlasSprite to = swap.apply(from);
            if (to == null || to == from) {
                result.add(quad);
                continue;
            }
            int[] vertices = quad.getVertices().clone();
            for (int vertex = 0; vertex < vertices.length / BakedQuadHelper.VERTEX_STRIDE; vertex++) {
                int base = vertex * BakedQuadHelper.VERTEX_STRIDE;
                float u = Float.intBitsToFloat(vertices[base + BakedQuadHelper.U_OFFSET]);
                float v = Float.intBitsToFloat(vertices[base + BakedQuadHelper.V_OFFSET]);
                float du = from.getU1() - from.getU0();
                float dv = from.getV1() - from.getV0();
                float uOffset = du == 0 ? 0 : (u - from.getU0()) / du * 16F;
                float vOffset = dv == 0 ? 0 : (v - from.getV0()) / dv * 16F;
                vertices[base + BakedQuadHelper.U_OFFSET] = Float.floatToRawIntBits(to.getU(uOffset));
                vertices[base + BakedQuadHelper.V_OFFSET] = Float.floatToRawIntBits(to.getV(vOffset));
            }
            result.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), to, quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return result;
    }
}
