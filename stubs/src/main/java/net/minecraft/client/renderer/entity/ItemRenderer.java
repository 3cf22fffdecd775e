// Stand-in for Minecraft client: the item renderer, written from this project's calls; not the real API.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Plain: nothing is drawn. */
public class ItemRenderer {
    /** The buffer for the render type, with the enchantment glint over it when foil is set. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        return buffers.getBuffer(type);
    }
}
