/*
 * Hooks the start of the aero_cam_sync client's tilt check. While SubLevelGravityApi reports the
 * local player as active, it resets that mod's smoothed tilt to identity and answers false, so no
 * tilt is applied. @Pseudo lets the mixin load even when the target class is absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.playsi.aero_cam_sync.client.CameraUtils", remap = false)
@Pseudo
public abstract class AeroCameraSyncGravityMixin {
    @Shadow
    @Final
    private static Quaternionf smoothedTilt;

    @Inject(method = "shouldApplyTilt", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$singleGravityTilt(CallbackInfoReturnable<Boolean> ci) {
        if (!SubLevelGravityApi.isActive(Minecraft.getInstance().player)) return;

        // Resetting smoothedTilt before refusing means no stale tilt remains once the override
        // stops.
        smoothedTilt.identity(); ci.setReturnValue(false);
    }
}
