/*
 * Makes the use key report as held whenever ViewInteractionClient.held() is true; every other key
 * mapping is unaffected.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewInteractionClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class ViewInteractionKeyMixin {

    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void cameraUseHeld(final CallbackInfoReturnable<Boolean> info) {
        // Compares by identity against the client's use key. When the client is not holding,
        // isDown returns its normal state.
        if ((Object) this == Minecraft.getInstance().options.keyUse && ViewInteractionClient.held()) info.setReturnValue(true);
    }
}
