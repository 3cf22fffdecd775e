package calvobex.mixin.client;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A sleeper has a still body: while an entity sleeps, its walk animation is driven with zero
 * speed instead of vanilla's update. With {@code -Dctf.bogeyDebug=true} it also logs, every
 * 100 ticks, which way the bed, the body and the containing sub-level face.
 */
@Mixin(LivingEntity.class)
public abstract class SleepingLimbsMixin {

    @Inject(method = "updateWalkAnimation", at = @At("HEAD"), cancellable = true)
    private void ctf$stillWhileAsleep(float partialTick, CallbackInfo ci) {
        // The cast through Object is needed because this class is not a LivingEntity at compile
        // time.
        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.isSleeping()) return;
        // The property is read on every call. The log fires on ticks divisible by 100, including
        // tick 0.
        if (Boolean.getBoolean("ctf.bogeyDebug") && self.tickCount % 100 == 0
                && self.getSleepingPos().isPresent()) {
            net.minecraft.core.BlockPos pos = self.getSleepingPos().get();
            if (dev.ryanhcode.sable.Sable.HELPER.getContaining(self.level(), pos)
                    instanceof dev.ryanhcode.sable.sublevel.ClientSubLevel sub) {
                org.joml.Quaterniondc o = sub.renderPose().orientation();
                org.joml.Vector3f euler = new org.joml.Quaternionf((float)o.x(),(float)o.y(),(float)o.z(),(float)o.w())
                        .getEulerAnglesYXZ(new org.joml.Vector3f());
                calvobex.TrainFunctionality.LOG.info("[CTF] sleeper debug {}: bed faces {}, "
                        + "body yaw {}, sub-level yaw {} degrees", self.getId(), self.getBedOrientation(),
                        String.format("%.1f", self.yBodyRot), String.format("%.1f", Math.toDegrees(euler.y)));
            }
        }
        float groundSpeed = 0.0F;
        // At factor 1.0 the speed goes straight to zero instead of easing down, so the limbs stop
        // at once.
        self.walkAnimation.update(groundSpeed, 1.0F);
        // Cancelling keeps vanilla from feeding the entity's real movement back in.
        ci.cancel();
    }

}
