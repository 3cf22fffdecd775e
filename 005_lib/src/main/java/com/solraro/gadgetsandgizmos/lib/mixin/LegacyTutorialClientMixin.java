/*
 * Takes over the static entry points of the external GuidedTutorials client class whenever
 * TutorialRuntime.active("guidedtutorials") is false, and leaves them alone when it is true.
 * bootstrap is skipped outright. register still runs, but its adapter is also forwarded to
 * TutorialRuntimeBridge. replay, launch and start return this library's GuidedTutorials result
 * without running their own bodies.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.GuidedTutorials;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.solraro.guidedtutorials.client.GuidedTutorials", remap = false)
public abstract class LegacyTutorialClientMixin {

    @Inject(method = "bootstrap", at = @At("HEAD"), cancellable = true)
    private static void bootstrap(IEventBus modBus, CallbackInfo ci) {
        // Cancelling at HEAD means nothing the original bootstrap would do with modBus happens.
        if (!TutorialRuntime.active("guidedtutorials")) ci.cancel();
    }

    @Inject(method = "register", at = @At("TAIL"))
    private static void adapter(ResourceLocation id, Function<?, ?> adapter, CallbackInfo ci) {
        // Injected at TAIL, so the original registration finishes first and the adapter ends up
        // registered on both sides.
        if (!TutorialRuntime.active("guidedtutorials"))
            TutorialRuntimeBridge.forwardAdapter(id, adapter, "guidedtutorials");
    }

    @Inject(method = "replay", at = @At("HEAD"), cancellable = true)
    private static void replay(Screen screen, CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(GuidedTutorials.replay(screen));
    }

    @Inject(method = "launch", at = @At("HEAD"), cancellable = true)
    private static void launch(Screen screen, ResourceLocation tutorialId, CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials")) ci.setReturnValue(GuidedTutorials.launch(screen, tutorialId));
    }

    /**
     * The full descriptor pins the two-argument overload of start that returns boolean; any other
     * start overload is not intercepted.
     */
    @Inject(method = "start(Lnet/minecraft/client/gui/screens/Screen;Lnet/minecraft/resources/ResourceLocation;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void start(Screen screen, ResourceLocation tutorialId, CallbackInfoReturnable<Boolean> ci) {
        if (!TutorialRuntime.active("guidedtutorials"))
            ci.setReturnValue(GuidedTutorials.start(screen, tutorialId));
    }
}
