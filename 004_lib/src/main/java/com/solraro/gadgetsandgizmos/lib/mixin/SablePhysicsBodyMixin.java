/*
 * Stops Sable's Rapier pipeline from waking bodies that are not loaded, and exposes that test
 * through PhysicsBodyAvailability. A flag is set when init returns and cleared when dispose
 * begins, marking whether the scene exists. Direct wakeUp calls are cancelled for unloaded bodies,
 * and queued wake-ups count as removed during physicsTick. A removed sub-level is purged from the
 * wake queue, and dispose empties that queue.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.physics.PhysicsBodyAvailability;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ReferenceList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline", remap = false)
public abstract class SablePhysicsBodyMixin implements PhysicsBodyAvailability {
    @Shadow
    @Final
    private Int2ObjectMap<ServerSubLevel> activeSubLevels;

    @Shadow
    @Final
    private ReferenceList<PhysicsPipelineBody> queuedWakeUps;

    /**
     * False until init returns and false again from the start of dispose. While it is false,
     * isBodyLoaded returns false for every body.
     */
    @Unique
    private boolean gadgetsngizmos$sceneReady;

    @Inject(method = "init", at = @At("RETURN"))
    private void gadgetsngizmos$sceneCreated(CallbackInfo ci) {
        gadgetsngizmos$sceneReady = true;
    }

    @Override
    public boolean isBodyLoaded(PhysicsPipelineBody body) {
        // A ServerSubLevel also counts as loaded only when activeSubLevels maps its runtime id to
        // that same instance, compared by reference. For example, a stale sub-level whose id now
        // maps to a newer object fails. Other body types need only be non-null and not removed.
        return gadgetsngizmos$sceneReady
                && body != null
                && !body.isRemoved()
                && (!(body instanceof ServerSubLevel server)
                || activeSubLevels.get(server.getRuntimeId()) == server);
    }

    @Inject(method = "wakeUp", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$guardWake(PhysicsPipelineBody body, CallbackInfo ci) {
        if (isBodyLoaded(body)) return;
        ci.cancel();
    }

    @ModifyExpressionValue(
            method = "physicsTick",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipelineBody;isRemoved()Z")
    )
    private boolean gadgetsngizmos$guardQueuedWake(boolean removed, @Local PhysicsPipelineBody body) {
        // Forcing the result to true for an unloaded body makes physicsTick take the same path it
        // takes for removed bodies.
        return removed || !isBodyLoaded(body);
    }

    @Inject(method = "remove(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V", at = @At("RETURN"))
    private void gadgetsngizmos$forgetWake(ServerSubLevel body, CallbackInfo ci) {
        // The comparison is by identity, so every queued occurrence of this sub-level is dropped
        // once removal finishes.
        queuedWakeUps.removeIf(queued -> queued == body);
    }

    @Inject(method = "dispose", at = @At("HEAD"))
    private void gadgetsngizmos$sceneDisposed(CallbackInfo ci) {
        gadgetsngizmos$sceneReady = false;
        queuedWakeUps.clear();
    }
}
