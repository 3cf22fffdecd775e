/*
 * Stops the local player from closing its container while tutorial isolation is active, asking the
 * sandbox screen to redirect with no screen instead. The result of redirect is ignored here, so
 * both close paths are always cancelled during isolation.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialSandboxScreen;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class TutorialSandboxContainerMixin {
    @Inject(method = {"closeContainer", "clientSideCloseContainer"}, at = @At("HEAD"), cancellable = true)
    private void isolateTutorialContainer(CallbackInfo info) {
        if (!TutorialIsolation.active()) return;
        TutorialSandboxScreen.redirect(null);
        info.cancel();
    }
}
