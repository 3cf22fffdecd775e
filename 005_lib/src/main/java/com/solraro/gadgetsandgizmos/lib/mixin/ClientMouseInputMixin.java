/*
 * Gives ClientInputHandlers the first look at each mouse move, button and scroll event from the
 * game window.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.input.ClientActionKey;
import com.solraro.gadgetsandgizmos.lib.client.input.ClientInputHandlers;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class ClientMouseInputMixin {
    // As with keys, vanilla mouse handling is skipped only when gameplay input can be handled for
    // this window and a handler reports the input as consumed; otherwise the event proceeds normally.
    @Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
    private void gg$move(long window, double x, double y, CallbackInfo ci) {
        if (ClientActionKey.canHandleGameplayInput(window) && ClientInputHandlers.move(x, y)) {
            ci.cancel();
        }
    }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void gg$button(long window, int button, int action, int modifiers, CallbackInfo ci) {
        if (ClientActionKey.canHandleGameplayInput(window) && ClientInputHandlers.button(button, action)) {
            ci.cancel();
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void gg$scroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (ClientActionKey.canHandleGameplayInput(window) && ClientInputHandlers.scroll(horizontal, vertical)) {
            ci.cancel();
        }
    }
}
