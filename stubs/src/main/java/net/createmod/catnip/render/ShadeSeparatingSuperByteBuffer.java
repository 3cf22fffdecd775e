// Stand-in for Catnip client: a buffer of baked vertices drawn with and without shading, written from this project's calls; not the real API.
package net.createmod.catnip.render;

public class ShadeSeparatingSuperByteBuffer {
    /** Writes the vertices, posed, into the consumer (plain: none are held). */
    public void renderInto(com.mojang.blaze3d.vertex.PoseStack poses, com.mojang.blaze3d.vertex.VertexConsumer consumer) {
    }
}
