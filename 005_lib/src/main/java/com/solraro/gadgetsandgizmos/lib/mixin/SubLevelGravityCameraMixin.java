/*
 * Wraps the setPosition call in Camera.setup. The vanilla placement runs first. Then, if the
 * entity has a sub-level gravity orientation, the camera moves to an eye point measured from the
 * entity's interpolated feet along that orientation. Client sub-levels supply their render pose at
 * the partial tick, and other sub-levels supply their logical pose. These poses are used for both
 * the orientation and the feet position.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Places the camera's eye along the entity's sub-level gravity orientation, measured from its feet.
 */
@Mixin(Camera.class)
public abstract class SubLevelGravityCameraMixin {
    /**
     * Both eye heights are read so the height can be interpolated the same way as the feet
     * position.
     */
    @Shadow
    private float eyeHeightOld;

    @Shadow
    private float eyeHeight;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @WrapOperation(method = "setup",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"))
    private void gadgetsngizmos$feetAlignedCamera(Camera instance, double x, double y, double z,
                                                  Operation<Void> original,
                                                  @Local(argsOnly = true) Entity entity,
                                                  @Local(argsOnly = true) float partialTick) {
        // The original call always runs, so the camera has the vanilla position whenever no
        // orientation applies.
        original.call(instance, x, y, z);

        Quaterniondc orientation = SubLevelGravityApi.orientation(entity, partialTick, subLevel ->
                subLevel instanceof ClientSubLevel clientSubLevel
                        ? clientSubLevel.renderPose(partialTick) : subLevel.logicalPose());
        // A null orientation leaves the vanilla position from the call above in place.
        if (orientation == null)
            return;

        Vec3 feetPosition = SubLevelGravityApi.interpolatedFeetPosition(entity, partialTick,
                subLevel -> subLevel instanceof ClientSubLevel clientSubLevel
                        ? clientSubLevel.renderPose(partialTick) : subLevel.logicalPose());
        // The eye height is interpolated by partial tick. For example, 0.5 between 1.5 and 1.62
        // gives 1.56.
        Vec3 eyePosition = SubLevelGravityApi.eyePosition(feetPosition, orientation,
                Mth.lerp(partialTick, eyeHeightOld, eyeHeight));
        // This second setPosition overwrites the position set by the original call.
        setPosition(eyePosition.x, eyePosition.y, eyePosition.z);
    }
}
