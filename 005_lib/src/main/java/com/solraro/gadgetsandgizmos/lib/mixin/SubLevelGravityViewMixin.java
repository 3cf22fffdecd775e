/*
 * Overrides the entity orientation that the sub-level camera rotation helper computes, so an
 * entity under sub-level gravity keeps its facing relative to its gravity frame. When
 * SubLevelGravityApi gives no orientation, the helper runs unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class SubLevelGravityViewMixin {

    @Inject(method = "getEntityOrientation", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$keepFacing(
            Entity entity,
            Function<SubLevel, Pose3dc> poses,
            float partialTicks,
            EntitySubLevelRotationHelper.Type type,
            CallbackInfoReturnable<Quaterniond> info
    ) {
        // A null result means this entity has no gravity orientation at this partial tick.
        Quaterniondc gravity = SubLevelGravityApi.orientation(entity, partialTicks, poses);
        if (gravity == null) return;

        Quaterniond inherited = EntitySubLevelRotationHelper.getSubLevelInheritedOrientation(entity, poses, type);
        // An inherited sub-level orientation wins; otherwise a fresh copy is returned, because the
        // hook must give back a mutable Quaterniond and gravity is only a read-only view.
        info.setReturnValue(inherited != null ? inherited : new Quaterniond(gravity));
    }
}
