/*
 * Runs player travel and sneak edge handling in the gravity frame. travel reads velocity and look
 * through toLocal and writes velocity back through toWorld, so its arithmetic happens in local
 * coordinates. The read and write wraps must stay paired, or a local vector would be stored as
 * world velocity. The edge back-off is replaced by a frame-aware version.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class SubLevelGravityPlayerTravelMixin {
    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$deckEdge(
            Vec3 movement, MoverType type, CallbackInfoReturnable<Vec3> cir
    ) {
        Player player = (Player)(Object)this;
        // For active players the vanilla back-off never runs: the value set below is returned
        // whether or not the sneak conditions hold.
        if (!SubLevelGravityApi.isActive(player)) return;

        Vec3 local = SubLevelGravityApi.toLocal(player, movement);
        // This applies only to sneaking, grounded, non-flying players that are not moving up in
        // local terms, and only for self- or player-driven moves.
        if (player.isShiftKeyDown() && player.onGround() && !player.getAbilities().flying
                && local.y <= 0.0 && (type == MoverType.SELF || type == MoverType.PLAYER)) {
            Vec3 feet = SubLevelGravityApi.feetPosition(player);
            // Each pass shrinks both local horizontal components by 0.05 toward zero while keeping
            // their sign; for example, an x of 0.23 becomes 0.18, 0.13, 0.08, 0.03, then 0.0. The
            // loop stops on finding support, at zero horizontal motion, or after 256 passes.
            for (int i = 0; i < 256 && (local.x != 0.0 || local.z != 0.0); i++) {
                Vec3 next = feet.add(SubLevelGravityApi.toWorld(player, new Vec3(local.x, 0.0, local.z)));
                // Support is probed from the candidate feet position, within step height plus 0.1.
                if (SubLevelGravityApi.hasSupport(player, next, player.maxUpStep() + 0.1)) break;
                local = new Vec3(
                        Math.copySign(Math.max(0.0, Math.abs(local.x) - 0.05), local.x),
                        local.y,
                        Math.copySign(Math.max(0.0, Math.abs(local.z) - 0.05), local.z));
            }
            movement = SubLevelGravityApi.toWorld(player, local);
        }

        cir.setReturnValue(movement);
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$localVelocity(Player player, Operation<Vec3> original) {
        return SubLevelGravityApi.toLocal(player, original.call(player));
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getLookAngle()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$localLook(Player player, Operation<Vec3> original) {
        return SubLevelGravityApi.toLocal(player, original.call(player));
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void gadgetsngizmos$worldVelocity(Player player, Vec3 local, Operation<Void> original) {
        original.call(player, SubLevelGravityApi.toWorld(player, local));
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(DDD)V"))
    private void gadgetsngizmos$worldComponents(Player player, double x, double y, double z, Operation<Void> original) {
        Vec3 world = SubLevelGravityApi.toWorld(player, new Vec3(x, y, z));
        original.call(player, world.x, world.y, world.z);
    }
}
