/*
 * Reports constraints built between two server sub-levels in Sable's Rapier physics pipeline to
 * SablePhysicalConnectionApi. It also tells the API to drop a sub-level's connections when the
 * pipeline removes that sub-level. Together the two hooks keep the API's record of which
 * sub-levels are joined in step with the pipeline.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;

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
    private void gadgetsngizmos$retainConnection(PhysicsPipelineBody firstBody, PhysicsPipelineBody secondBody, PhysicsConstraintConfiguration<?> configuration, CallbackInfoReturnable<PhysicsConstraintHandle> ci) {
        // Constraints unless both bodies are ServerSubLevel instances are not tracked; the
        // returned handle is passed along with the pair.
        if (firstBody instanceof ServerSubLevel firstSubLevel && secondBody instanceof ServerSubLevel secondSubLevel) {
            SablePhysicalConnectionApi.track(firstSubLevel, secondSubLevel, ci.getReturnValue());
        }
    }

    /**
     * The full descriptor selects the remove overload that takes a ServerSubLevel, and HEAD runs
     * the untrack before that removal's own work.
     */
    @Inject(method = "remove(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V", at = @At("HEAD"))
    private void gadgetsngizmos$releaseConnections(ServerSubLevel subLevel, CallbackInfo ci) {
        SablePhysicalConnectionApi.untrack(subLevel);
    }
}
