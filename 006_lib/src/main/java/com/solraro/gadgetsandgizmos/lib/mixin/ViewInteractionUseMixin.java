/*
 * Cancels Minecraft's item use at its very start whenever a remote view is active, so a
 * right-click does not act in the player's own world. Interactions being replayed pass through and
 * take the normal use path.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.view.RemoteViewClient;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewInteractionClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block item use while a remote view is active, except for replayed interactions. */
@Mixin(Minecraft.class)
public abstract class ViewInteractionUseMixin {

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void cameraUse(CallbackInfo ci) {
        // Both conditions are needed: a replay while the view is active must still reach
        // startUseItem.
        if (RemoteViewClient.isActive() && !ViewInteractionClient.replaying()) ci.cancel();
    }
}
