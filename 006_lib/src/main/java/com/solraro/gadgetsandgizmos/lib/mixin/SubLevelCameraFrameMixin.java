/*
 * Lets SubLevelCameraFrameRegistry override the orientation Sable gives the camera when it
 * inherits rotation from a sub-level. For camera-type requests while camera rotation is on, the
 * registry is asked for an orientation at the current partial tick. A non-null result replaces
 * Sable's; a null result, and every other case, falls through to Sable's own computation.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.SubLevelCameraFrameRegistry;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class SubLevelCameraFrameMixin {
    @Inject(method = "getSubLevelInheritedOrientation", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$cameraFrame(Entity camera, Function<SubLevel, Pose3dc> transformFunction,
            EntitySubLevelRotationHelper.Type type, CallbackInfoReturnable<Quaterniond> ci) {
        if (type == EntitySubLevelRotationHelper.Type.CAMERA && EntitySubLevelRotationHelper.shouldCameraRotate()) {
            Quaterniond orientation = SubLevelCameraFrameRegistry.orientation(camera,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
            // A null from the registry means it has no frame for this camera, so the original
            // result is kept.
            if (orientation != null) ci.setReturnValue(orientation);
        }
    }
}
