/*
 * For a sleeping living entity, reads the translation part of the pose matrix right after the
 * first translate inside LivingEntityRenderer.render and hands it, with the entity, to
 * ClientDiag.sleeperDrawnAt; entities that are awake are skipped.
 */
package calvobex.mixin.client;

import calvobex.client.ClientDiag;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Diagnostic: where a sleeping mob's model is actually drawn, handed to ClientDiag. */
@Mixin(LivingEntityRenderer.class)
public abstract class SleeperRenderProbeMixin {

    /**
     * require = 0 lets the game load if this injection point is not found, leaving the probe
     * inert; ordinal 0 with shift AFTER means the first translate has already been applied when
     * the matrix is read.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V",
                    ordinal = 0, shift = At.Shift.AFTER), require = 0)
    private void ctf$whereIsTheSleeperDrawn(LivingEntity entity, float yaw, float partialTick, PoseStack poseStack,
                                            MultiBufferSource buffers, int light, CallbackInfo ci) {
        if (entity.isSleeping()) {
            // getTranslation writes into the fresh vector, so the matrix on the stack is only
            // read.
            ClientDiag.sleeperDrawnAt(entity, poseStack.last().pose().getTranslation(new Vector3f()));
        }
    }
}
