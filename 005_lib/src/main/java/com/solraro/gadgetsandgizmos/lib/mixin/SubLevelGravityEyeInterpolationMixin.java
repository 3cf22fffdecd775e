/*
 * Overrides Sable's interpolated eye position for entities that have a gravity orientation,
 * placing the eye along the tilted up axis from the interpolated feet.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ActiveSableCompanion.class, remap = false)
public abstract class SubLevelGravityEyeInterpolationMixin {
    @Inject(method = "getEyePositionInterpolated", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$renderEyes(Entity entity, float tickDelta, CallbackInfoReturnable<Vec3> cir) {
        // Client sub-levels are posed at their render pose for this partial tick and others at
        // their logical pose, so the eye follows what is drawn.
        Function<SubLevel, Pose3dc> poses = sublevel -> sublevel instanceof ClientSubLevel client
                ? client.renderPose(tickDelta) : sublevel.logicalPose();
        var gravity = SubLevelGravityApi.orientation(entity, tickDelta, poses);
        // With no orientation, the injection returns without setting a value and Sable's own
        // calculation runs.
        if (gravity != null) {
            Vec3 feet = SubLevelGravityApi.interpolatedFeetPosition(entity, tickDelta, poses);
            cir.setReturnValue(SubLevelGravityApi.eyePosition(feet, gravity, entity.getEyeHeight()));
        }
    }
}
