/*
 * Shifts the rendered entity so that its model pivots consistently with the gravity-oriented eye.
 * For oriented entities it computes the rendered eye from the lerped feet. It then derives a
 * correction from the gap between the engine's eye and that rendered eye, and translates the pose
 * stack around the renderer call.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public abstract class SubLevelGravityRenderMixin {
    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void gadgetsngizmos$feetPivot(
            EntityRenderer<Entity> renderer, Entity entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, Operation<Void> original
    ) {
        // Client sub-levels use their render pose at this partial tick, matching the eye
        // interpolation hook.
        var gravity = SubLevelGravityApi.orientation(
                entity, partial, sublevel -> sublevel instanceof ClientSubLevel client
                        ? client.renderPose(partial) : sublevel.logicalPose());
        if (gravity == null) {
            original.call(renderer, entity, yaw, partial, pose, buffers, light);
            return;
        }

        Vec3 feet = new Vec3(entity.xo, entity.yo, entity.zo).lerp(entity.position(), partial);
        Vec3 renderedEye = SubLevelGravityApi.eyePosition(feet, gravity, entity.getEyeHeight());
        // The correction receives the orientation, the unlerped eye offset from the position, and
        // the gap between the interpolated eye and the rendered eye.
        Vec3 offset = SubLevelGravityApi.renderPivotCorrection(
                gravity, entity.getEyePosition().subtract(entity.position()),
                entity.getEyePosition(partial).subtract(renderedEye));
        // Push and pop bracket the call, with the pop in finally, so the pose stack stays balanced
        // even if the renderer throws.
        pose.pushPose();
        try {
            pose.translate(offset.x, offset.y, offset.z);
            original.call(renderer, entity, yaw, partial, pose, buffers, light);
        } finally {
            pose.popPose();
        }
    }
}
