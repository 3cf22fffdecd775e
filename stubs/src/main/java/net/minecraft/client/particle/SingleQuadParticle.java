// Stand-in for Minecraft client: a particle drawn as one camera-facing quad (no drawing here), written from this project's calls; not the real API.
package net.minecraft.client.particle;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;

    protected SingleQuadParticle(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public void render(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera, float partialTicks) {
    }

    /** Draws the quad turned by the rotation (no drawing here). */
    protected void renderRotatedQuad(com.mojang.blaze3d.vertex.VertexConsumer buffer, net.minecraft.client.Camera camera,
            org.joml.Quaternionf rotation, float partialTicks) {
    }
}
