/*
 * After the external TutorialLaunchers.register finishes, also forwards the panel id and launcher
 * to TutorialRuntimeBridge.forwardLauncher, but only when
 * TutorialRuntime.active("guidedtutorials") is false. @Coerce lets the launcher be taken as
 * Object, so this code never names the external launcher type.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.solraro.guidedtutorials.client.TutorialLaunchers", remap = false)
public abstract class LegacyTutorialLauncherMixin {

    @Inject(method = "register", at = @At("TAIL"))
    private static void launcher(
            ResourceLocation panel, @Coerce Object launcher, CallbackInfo ci) {
        if (!TutorialRuntime.active("guidedtutorials"))
            TutorialRuntimeBridge.forwardLauncher(
                    panel, launcher, "guidedtutorials");
    }
}
