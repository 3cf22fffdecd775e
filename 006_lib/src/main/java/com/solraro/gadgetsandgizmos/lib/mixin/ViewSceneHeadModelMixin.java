/*
 * Wraps LivingEntityRenderer.render so that the head and hat parts become invisible for one render
 * call. This happens when the view scene says the entity's head should be hidden and the
 * renderer's model is humanoid. The parts' earlier visibility is saved first and restored in a
 * finally block, so the model is left as it was even if rendering throws. Every other case calls
 * the original render unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Hides the head and hat of humanoid models for entities whose head the view scene leaves out. */
@Mixin(LivingEntityRenderer.class)
public abstract class ViewSceneHeadModelMixin {
    /**
     * This is the renderer's single model instance, reused for every entity it draws, which is why
     * any visibility change must be undone after the call.
     */
    @Shadow protected EntityModel<LivingEntity> model;

    @WrapMethod(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;" +
            "Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void renderWithoutOwnHead(
            LivingEntity entity, float yaw, float partialTick, PoseStack poses,
            MultiBufferSource buffers, int light, Operation<Void> original) {
        if (ViewSceneRenderer.hidesHead(entity) && model instanceof HumanoidModel<?> humanoid) {
            // The current flags are saved rather than assumed true, so parts that were already
            // hidden stay hidden afterwards.
            boolean head = humanoid.head.visible;
            boolean hat = humanoid.hat.visible;
            humanoid.head.visible = false;
            humanoid.hat.visible = false;
            try {
                original.call(entity, yaw, partialTick, poses, buffers, light);
            } finally {
                humanoid.head.visible = head;
                humanoid.hat.visible = hat;
            }
            // Returning here keeps the original render from running a second time below.
            return;
        }
        // Non-humanoid models, and entities whose head is kept, render with no change.
        original.call(entity, yaw, partialTick, poses, buffers, light);
    }
}
