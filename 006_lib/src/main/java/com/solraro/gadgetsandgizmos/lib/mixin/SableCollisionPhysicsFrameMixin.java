/*
 * Calls SablePhysicalConnectionApi.invalidate for the physics system's level at the end of each
 * sub-level physics tick. The API is therefore told once per physics frame, after that frame's own
 * work has finished, that the frame has moved on.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubLevelPhysicsSystem.class)
public abstract class SableCollisionPhysicsFrameMixin {
    @Inject(method = "tick", at = @At("RETURN"))
    private void gadgetsngizmos$publishCollisionFrame(SubLevelContainer container, CallbackInfo ci) {
        SablePhysicalConnectionApi.invalidate(((SubLevelPhysicsSystem) (Object) this).getLevel());
    }
}
