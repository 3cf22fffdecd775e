/*
 * Widens player block reach. canInteractWithBlock is forced true when ViewInteractionContext, or
 * on the server ViewBlockInteractions.menuReach, permits the position. blockInteractionRange
 * reports the perspective cursor's range when one exists.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewBlockInteractions;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class ViewInteractionMenuReachMixin {

    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void remoteMenuReach(final BlockPos position, final double margin, final CallbackInfoReturnable<Boolean> info) {
        // Assigning this to Object allows the Player pattern test, since the mixin class is not a
        // Player subtype at compile time.
        final Object self = this;
        // margin plays no part in the override. If no check passes, the original distance test
        // runs.
        if (self instanceof Player player && (ViewInteractionContext.canUse(player, position) || player instanceof ServerPlayer server && ViewBlockInteractions.menuReach(server, position))) info.setReturnValue(true);
    }

    @Inject(method = "blockInteractionRange", at = @At("HEAD"), cancellable = true)
    private void lensRange(final CallbackInfoReturnable<Double> info) {
        // Uses the perspective cursor; with none, the normal range is kept.
        final ViewInteractionContext.Cursor cursor = ViewInteractionContext.perspective((Player) (Object) this);
        if (cursor != null) info.setReturnValue(cursor.range());
    }
}
