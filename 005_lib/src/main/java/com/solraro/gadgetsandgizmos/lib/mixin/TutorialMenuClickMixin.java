/*
 * Intercepts client inventory clicks while tutorial isolation is active and hands the slot,
 * button, action and player to the tutorial menus instead. Outside isolation the click goes ahead
 * normally.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialMenus;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class TutorialMenuClickMixin {
    @Inject(method = "handleInventoryMouseClick", at = @At("HEAD"), cancellable = true)
    private void tutorialSlotClick(
            int containerId,
            int slot,
            int button,
            ClickType action,
            Player player,
            CallbackInfo info
    ) {
        if (!TutorialIsolation.active()) return;
        TutorialMenus.click(slot, button, action, player);
        // The container id is ignored; cancelling keeps the normal click handling, which would
        // change the real menu and send a packet to the server, from running.
        info.cancel();
    }
}
