/*
 * Connects Sable's Rapier physics pipeline to the mod's connection bookkeeping. Each constraint
 * added between two server sub-levels is reported with its handle to
 * SablePhysicalConnectionApi.track. Removing a sub-level first releases its frame constraints
 * through SableFrameConstraint and then untracks it. Disposing the pipeline releases the frame
 * constraints recorded for that pipeline.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SableFrameConstraint;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline", remap = false)
public abstract class SablePhysicalConnectionMixin {
    @Inject(method = "addConstraint", at = @At("RETURN"))
    private void gadgetsngizmos$retainConnection(
            PhysicsPipelineBody first,
            PhysicsPipelineBody second,
            PhysicsConstraintConfiguration<?> cfg,
            CallbackInfoReturnable<PhysicsConstraintHandle> ci
    ) {
        // Both bodies must be ServerSubLevel instances; constraints involving any other body type
        // are never tracked. The handle is read after addConstraint returns, so it is whatever
        // that call produced.
        if (!(first instanceof ServerSubLevel firstSubLevel) || !(second instanceof ServerSubLevel secondSubLevel)) return;
        SablePhysicalConnectionApi.track(firstSubLevel, secondSubLevel, ci.getReturnValue());
    }

    /**
     * This runs at HEAD, so the release and untrack happen before the pipeline's own removal
     * logic.
     */
    @Inject(method = "remove(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V", at = @At("HEAD"))
    private void gadgetsngizmos$releaseConnections(ServerSubLevel body, CallbackInfo ci) {
        // The cast to PhysicsPipeline works because this mixin is merged into the pipeline class
        // at runtime.
        SableFrameConstraint.releaseBody((PhysicsPipeline) this, body);
        SablePhysicalConnectionApi.untrack(body);
    }

    @Inject(method = "dispose", at = @At("HEAD"))
    private void gadgetsngizmos$releaseScene(CallbackInfo ci) {
        SableFrameConstraint.releasePipeline((PhysicsPipeline) this);
    }
}
