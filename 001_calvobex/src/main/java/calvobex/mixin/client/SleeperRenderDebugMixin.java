/*
 * Injected at the head of the living-entity renderer's render method, this skips anything that is
 * not a sleeping entity. For each sleeper it keeps a frame count in a static map keyed by entity
 * id, and on sampled frames it finds the sub-level that holds the sleeping position and logs that
 * sub-level's orientation next to the entity's own rotations. The flag, the map and the line
 * budget are static, so every renderer instance and every entity shares them.
 */
package calvobex.mixin.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Watches a sleeper while it is being drawn, and logs which way its body, head and sub-level
 * are pointed, every 15th frame for the first 300 frames of each entity, at most 400 lines in
 * all. {@code -Dctf.bogeyDebug=true}.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class SleeperRenderDebugMixin {

    private static final boolean DEBUG = Boolean.getBoolean("ctf.bogeyDebug");
    private static final java.util.Map<Integer, Integer> FRAMES = new java.util.HashMap<>();
    private static int linesLeft = 400;

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
    private void ctf$watchSleepers(LivingEntity entity, float entityYaw, float partialTicks,
                                   com.mojang.blaze3d.vertex.PoseStack poseStack,
                                   net.minecraft.client.renderer.MultiBufferSource buffer,
                                   int packedLight, CallbackInfo ci) {
        if (!DEBUG || linesLeft <= 0 || !entity.isSleeping()) return;
        // merge starts an unseen id at 1 and adds 1 otherwise, so frame is this entity's count of
        // sleeping frames, including the current one.
        int frame = FRAMES.merge(entity.getId(), 1, Integer::sum);
        // Frames 1, 16, 31 … 286 pass this test, so each entity logs at most 20 lines, and from
        // frame 301 on it is skipped.
        if (frame > 300 || frame % 15 != 1) return;
        // Only sampled frames spend the budget; once it reaches 0, the check above stops logging
        // for every entity.
        linesLeft--;

        java.util.Optional<net.minecraft.core.BlockPos> pos = entity.getSleepingPos();
        // Without a sleeping position there is no block to look up, so sub stays null and the log
        // shows the default text.
        dev.ryanhcode.sable.sublevel.SubLevel sub = pos.isPresent()
                ? dev.ryanhcode.sable.Sable.HELPER.getContaining(entity.level(), pos.get()) : null;
        String rotation = "no sub-level";
        if (sub instanceof dev.ryanhcode.sable.sublevel.ClientSubLevel client) {
            org.joml.Quaterniondc o = client.renderPose().orientation();
            // The double-precision pose quaternion is narrowed to float to use Quaternionf's YXZ
            // decomposition: euler.y is yaw, x pitch and z roll, all in radians.
            org.joml.Vector3f euler = new org.joml.Quaternionf((float) o.x(), (float) o.y(),
                    (float) o.z(), (float) o.w()).getEulerAnglesYXZ(new org.joml.Vector3f());
            rotation = String.format("sub-level yaw %.1f pitch %.1f roll %.1f",
                    Math.toDegrees(euler.y), Math.toDegrees(euler.x), Math.toDegrees(euler.z));
        }
        calvobex.TrainFunctionality.LOG.info("[CTF] sleeper render frame {} of entity {} "
                        + "(age {} ticks): sleeping pos {}, bed faces {}, {} | body yaw {}, head yaw {}, yRot {} "
                        + "| at ({}, {}, {})",
                frame, entity.getId(), entity.tickCount,
                pos.map(calvobex.client.BlockPosText::of).orElse("none"),
                entity.getBedOrientation(), rotation,
                String.format("%.1f", entity.yBodyRot),
                String.format("%.1f", entity.yHeadRot),
                String.format("%.1f", entity.getYRot()),
                String.format("%.2f", entity.getX()), String.format("%.2f", entity.getY()),
                String.format("%.2f", entity.getZ()));
    }
}
