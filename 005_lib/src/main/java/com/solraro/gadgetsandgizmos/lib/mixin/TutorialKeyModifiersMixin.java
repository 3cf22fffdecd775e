/*
 * Lets the tutorial decide which modifier keys Screen reports as held. When
 * TutorialKeys.modifierOverride returns a bit mask, each of the three checks answers from that
 * mask instead of the real keyboard. When it returns null, the normal checks run.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialKeys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class TutorialKeyModifiersMixin {
    @Inject(method = "hasControlDown", at = @At("HEAD"), cancellable = true)
    private static void tutorialControl(CallbackInfoReturnable<Boolean> info) {
        Integer overrideValue = TutorialKeys.modifierOverride();
        if (overrideValue != null) {
            // Super on macOS, control elsewhere
            int control = Minecraft.ON_OSX ? 8 : 2;
            // Example: an override of 3 reads as control held on other platforms but not on macOS,
            // where bit 8 is needed.
            info.setReturnValue((overrideValue & control) != 0);
        }
    }

    @Inject(method = "hasShiftDown", at = @At("HEAD"), cancellable = true)
    private static void tutorialShift(CallbackInfoReturnable<Boolean> info) {
        Integer overrideValue = TutorialKeys.modifierOverride();
        if (overrideValue != null) {
            // With an override of 5, shift and alt both read as held while control does not on
            // either platform.
            info.setReturnValue((overrideValue & 1) != 0);
        }
    }

    @Inject(method = "hasAltDown", at = @At("HEAD"), cancellable = true)
    private static void tutorialAlt(CallbackInfoReturnable<Boolean> info) {
        Integer overrideValue = TutorialKeys.modifierOverride();
        if (overrideValue != null) {
            info.setReturnValue((overrideValue & 4) != 0);
        }
    }
}
