/*
 * Overrides the invalidity check of an optional external throttle-lever grip handler while the
 * local player has an active view cursor. Without a player or a cursor, the handler's own check
 * runs unchanged. Otherwise the result is decided here from whether the block entity was removed
 * and whether it can still be used through the view. @Pseudo lets this mixin load even when the
 * target class is absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While a view cursor is active, a grip stays valid only as long as the block entity can be used through the view. */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverClientGripHandler",
        remap = false)
public abstract class ViewInteractionThrottleGripMixin {

    @Inject(method = "isInvalid",
            at = @At("HEAD"), cancellable = true)
    private static void lensGrip(
            @Coerce BlockEntity handler,
            CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Returning without setting a value lets the original isInvalid body run, so grips made
        // outside a view behave as before.
        if (player == null || ViewInteractionContext.cursor(player) == null) return;

        cir.setReturnValue(handler.isRemoved() || !ViewInteractionContext.canUse(player, handler));
    }
}
