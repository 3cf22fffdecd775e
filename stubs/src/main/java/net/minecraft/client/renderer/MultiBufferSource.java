// Stand-in for Minecraft client: hands out a vertex sink per render type, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
