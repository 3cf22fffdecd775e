/*
 * Redirects entity look and eye position onto the gravity frame. The view vector is rotated on the
 * server only. Both eye-position overloads are rebuilt from the feet along the oriented up axis
 * whenever an orientation exists.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class SubLevelGravityEyeMixin {
    @Inject(method = "calculateViewVector", at = @At("RETURN"), cancellable = true)
    private void gadgetsngizmos$serverLook(float pitch, float yaw, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity)(Object)this;
        // Only the server rotates the computed look vector through toWorld; on the client the
        // vanilla vector is returned unchanged.
        if (!self.level().isClientSide)
            cir.setReturnValue(SubLevelGravityApi.toWorld(self, cir.getReturnValue()));
    }

    @Inject(method = "getEyePosition()Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$eyes(CallbackInfoReturnable<Vec3> cir) {
        Entity entity = (Entity)(Object)this;
        // The non-interpolated overload uses the current position with a partial tick of 1.0.
        var gravity = SubLevelGravityApi.orientation(entity, 1.0f);
        if (gravity != null)
            cir.setReturnValue(
                    SubLevelGravityApi.eyePosition(entity.position(), gravity, entity.getEyeHeight()));
    }

    @Inject(method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$interpolatedEyes(float tickDelta, CallbackInfoReturnable<Vec3> cir) {
        Entity entity = (Entity)(Object)this;
        var gravity = SubLevelGravityApi.orientation(entity, tickDelta);
        if (gravity != null) {
            // Feet are lerped from the previous tick's position to the current one, so a tickDelta
            // of 0 gives xo, yo, zo and a tickDelta of 1 gives position().
            Vec3 feet = new Vec3(entity.xo, entity.yo, entity.zo).lerp(entity.position(), tickDelta);
            cir.setReturnValue(
                    SubLevelGravityApi.eyePosition(feet, gravity, entity.getEyeHeight()));
        }
    }
}
