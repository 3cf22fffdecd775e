/*
 * Forwards every static entry point of the external TutorialHistory client class to this library's
 * TutorialHistory while TutorialRuntime.active("guidedtutorials") is false. Queries (ready,
 * autoStart(), seen, state) return the local answer through setReturnValue, which also cancels the
 * original body. Mutators (autoStart(boolean), complete, skip, forget, forgetAll) call the local
 * method, then cancel explicitly. When the flag is true, nothing is intercepted. Only ready uses
 * require = 0, so a target lacking ready is tolerated.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialHistory;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.solraro.guidedtutorials.client.TutorialHistory", remap = false)
public abstract class LegacyTutorialHistoryMixin {

    @Inject(method = "ready", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ready(CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(TutorialHistory.ready());
    }

    /**
     * The descriptor separates this no-argument getter from the boolean setter below, since both
     * are named autoStart.
     */
    @Inject(method = "autoStart()Z", at = @At("HEAD"), cancellable = true)
    private static void autoStart(CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(TutorialHistory.autoStart());
    }

    /**
     * Matches only the autoStart overload that takes a boolean and returns void.
     */
    @Inject(method = "autoStart(Z)V", at = @At("HEAD"), cancellable = true)
    private static void autoStart(boolean value, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            TutorialHistory.autoStart(value);
            ci.cancel();
        }
    }

    @Inject(method = "seen", at = @At("HEAD"), cancellable = true)
    private static void seen(ResourceLocation id, int revision, CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(TutorialHistory.seen(id, revision));
    }

    @Inject(method = "state", at = @At("HEAD"), cancellable = true)
    private static void state(ResourceLocation id, CallbackInfoReturnable<String> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(TutorialHistory.state(id));
    }

    @Inject(method = "complete", at = @At("HEAD"), cancellable = true)
    private static void complete(ResourceLocation id, int revision, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            // The cancel must follow the local write. Without it the original complete body would
            // also run after the forwarded call.
            TutorialHistory.complete(id, revision);
            ci.cancel();
        }
    }

    @Inject(method = "skip", at = @At("HEAD"), cancellable = true)
    private static void skip(ResourceLocation id, int revision, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            TutorialHistory.skip(id, revision);
            ci.cancel();
        }
    }

    @Inject(method = "forget", at = @At("HEAD"), cancellable = true)
    private static void forget(ResourceLocation id, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            TutorialHistory.forget(id);
            ci.cancel();
        }
    }

    @Inject(method = "forgetAll", at = @At("HEAD"), cancellable = true)
    private static void forgetAll(CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials")) {
            TutorialHistory.forgetAll();
            ci.cancel();
        }
    }
}
