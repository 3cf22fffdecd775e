/*
 * Replaces a player's eye position and view direction with the pose of its ViewInteractionContext
 * perspective cursor, when one exists. Code reading these values then works from that pose.
 * Non-player entities and players without a cursor keep the original results.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ViewInteractionPerspectiveMixin {

    /**
     * Both overloads are covered, with and without partial tick, so either call returns the cursor
     * position.
     */
    @Inject(method = {"getEyePosition()Lnet/minecraft/world/phys/Vec3;", "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"}, at = @At("HEAD"), cancellable = true)
    private void lensEye(final CallbackInfoReturnable<Vec3> info) {
        final Object self = this;
        if (self instanceof Player player) {
            final ViewInteractionContext.Cursor cursor = ViewInteractionContext.perspective(player);
            // A null cursor falls through to the entity's own eye position.
            if (cursor != null) info.setReturnValue(cursor.pose().position());
        }
    }

    /**
     * partialTick is not used when the cursor overrides the result.
     */
    @Inject(method = "getViewVector", at = @At("HEAD"), cancellable = true)
    private void lensDirection(final float partialTick, final CallbackInfoReturnable<Vec3> info) {
        final Object self = this;
        if (self instanceof Player player) {
            final ViewInteractionContext.Cursor cursor = ViewInteractionContext.perspective(player);
            // The cursor pose's forward vector stands in for the look direction.
            if (cursor != null) info.setReturnValue(cursor.pose().forward());
        }
    }
}
