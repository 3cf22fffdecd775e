/*
 * While a player has a view interaction cursor, overrides the hold-interaction range checks in
 * BlockHoldInteraction. The reported range becomes the cursor's range. Reach checks resolve to the
 * block containing the point and are decided by ViewInteractionContext.canUse. Without a cursor
 * the original methods run.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction", remap = false)
public abstract class ViewInteractionHoldMixin {

    @Inject(method = "getInteractionRange", at = @At("HEAD"), cancellable = true)
    private static void lensRange(final Player player, final CallbackInfoReturnable<Double> info) {
        final ViewInteractionContext.Cursor cursor = ViewInteractionContext.cursor(player);
        // A null cursor leaves the original range calculation in place.
        if (cursor != null) info.setReturnValue(cursor.range());
    }

    @Inject(method = "inInteractionRange(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/Position;D)Z", at = @At("HEAD"), cancellable = true)
    private static void targetReach(final Player player, final Position position, final double margin, final CallbackInfoReturnable<Boolean> info) {
        // While a cursor exists, margin is ignored and the point is floored to a block. For
        // example, (3.7, 64.2, -0.5) becomes block (3, 64, -1).
        if (ViewInteractionContext.cursor(player) != null) info.setReturnValue(ViewInteractionContext.canUse(player, BlockPos.containing(position.x(), position.y(), position.z())));
    }

    @Inject(method = "inInteractionRange(Lnet/minecraft/world/entity/player/Player;Lorg/joml/Vector3dc;D)Z", at = @At("HEAD"), cancellable = true)
    private static void targetVectorReach(final Player player, final Vector3dc position, final double margin, final CallbackInfoReturnable<Boolean> info) {
        // The same rule applies to the JOML vector overload.
        if (ViewInteractionContext.cursor(player) != null) info.setReturnValue(ViewInteractionContext.canUse(player, BlockPos.containing(position.x(), position.y(), position.z())));
    }
}
