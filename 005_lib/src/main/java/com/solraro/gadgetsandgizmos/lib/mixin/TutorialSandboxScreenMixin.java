/*
 * Routes screen changes through the tutorial sandbox while isolation is active. When redirect
 * returns true, setScreen does not open the requested screen. When it returns false, or outside
 * isolation, the normal screen change goes ahead.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialSandboxScreen;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class TutorialSandboxScreenMixin {
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void isolateTutorialScreen(Screen screen, CallbackInfo info) {
        if (!TutorialIsolation.active()) return;
        if (TutorialSandboxScreen.redirect(screen)) info.cancel();
    }
}
