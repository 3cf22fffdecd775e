/*
 * Gives ClientInputHandlers the first look at each key event from the game window.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.input.ClientActionKey;
import com.solraro.gadgetsandgizmos.lib.client.input.ClientInputHandlers;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class ClientKeyboardInputMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void gg$keyboard(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        // Vanilla key handling is skipped only when gameplay input can be handled for this window
        // and a handler reports the key as consumed; otherwise the event proceeds normally.
        if (ClientActionKey.canHandleGameplayInput(window) && ClientInputHandlers.key(key, scanCode, action)) {
            ci.cancel();
        }
    }
}
