// Stand-in for Minecraft: draws living entities (plain: nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity> extends EntityRenderer<T> {

    protected net.minecraft.client.model.EntityModel<T> model;

    public void render(T entity, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
    }
}
