/*
 * Feeds Sable's custom-orientation hooks from the gravity API. An entity under active gravity
 * reports that it has a custom orientation. The orientation at a partial tick is the gravity one
 * whenever that is non-null.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniondc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntitySubLevelUtil.class, remap = false)
public abstract class SubLevelGravityOrientationMixin {
    @Inject(method = "getCustomEntityOrientation", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$orientation(
            Entity entity, float tickDelta, CallbackInfoReturnable<Quaterniondc> cir
    ) {
        var frame = SubLevelGravityApi.orientation(entity, tickDelta);
        // A null frame lets Sable's own lookup run.
        if (frame != null)
            cir.setReturnValue(frame);
    }

    @Inject(method = "hasCustomEntityOrientation", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$hasOrientation(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Inactive entities fall through to Sable's own answer rather than getting false.
        if (SubLevelGravityApi.isActive(entity)) cir.setReturnValue(true);
    }
}
