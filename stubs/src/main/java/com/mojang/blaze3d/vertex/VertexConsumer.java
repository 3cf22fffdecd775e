// Stand-in for Mojang Blaze3D: a sink of vertices (the stand-in draws nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {

    /** Adds a baked quad's vertices, tinted and lit (plain: a sink that keeps nothing). */
    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
            float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
    }
}
