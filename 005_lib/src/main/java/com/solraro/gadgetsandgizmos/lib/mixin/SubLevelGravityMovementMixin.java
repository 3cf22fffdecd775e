/*
 * Moves entity motion into the gravity frame at four points of vanilla movement. Heading input is
 * built around the frame's up axis. A vertical collision clears only the frame-local vertical
 * velocity, and fall damage is measured along frame-local y. Drag multipliers scale frame-local
 * components before converting back to world space.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class SubLevelGravityMovementMixin {
    @WrapMethod(method = "moveRelative")
    private void gadgetsngizmos$playerHeading(float speed, Vec3 local, Operation<Void> original) {
        Entity entity = (Entity)(Object)this;
        // Without active gravity the vanilla moveRelative runs unchanged; otherwise it is replaced
        // entirely.
        if (!SubLevelGravityApi.isActive(entity)) {
            original.call(speed, local);
            return;
        }

        // Up is the negated down vector and is passed with yaw to movementInput. The result is
        // added to velocity in place of vanilla's input step.
        Vec3 up = SubLevelGravityApi.down(entity).scale(-1.0);
        entity.addDeltaMovement(SubLevelGravityApi.movementInput(local, speed, entity.getYRot(), up));
    }

    @Inject(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setOnGroundWithMovement(ZLnet/minecraft/world/phys/Vec3;)V", shift = At.Shift.AFTER))
    private void gadgetsngizmos$verticalCollision(MoverType type, Vec3 movement, CallbackInfo callback) {
        Entity entity = (Entity)(Object)this;
        // This runs after setOnGroundWithMovement, so ground state is already updated. Only the
        // frame-local y of the velocity is zeroed; local x and z are kept.
        if (!entity.verticalCollision || !SubLevelGravityApi.isActive(entity)) return;
        Vec3 local = SubLevelGravityApi.toLocal(entity, entity.getDeltaMovement());
        entity.setDeltaMovement(
                SubLevelGravityApi.toWorld(entity, new Vec3(local.x, 0.0, local.z)));
    }

    @WrapOperation(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;checkFallDamage(DZLnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)V"))
    private void gadgetsngizmos$fallDistance(Entity entity, double y, boolean onGround, BlockState state, BlockPos pos, Operation<Void> original, @Local(ordinal = 1) Vec3 clippedMovement) {
        // When gravity is active, fall distance uses the local y of the clipped movement (the
        // second Vec3 local in move); otherwise it uses the vanilla y argument.
        original.call(
                entity, SubLevelGravityApi.isActive(entity)
                        ? SubLevelGravityApi.toLocal(entity, clippedMovement).y : y, onGround, state, pos);
    }

    @WrapOperation(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;multiply(DDD)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$surfaceDrag(Vec3 deckVelocity, double x, double y, double z, Operation<Vec3> original) {
        Entity entity = (Entity)(Object)this;
        return SubLevelGravityApi.toWorld(entity, original.call(SubLevelGravityApi.toLocal(entity, deckVelocity), x, y, z));
    }
}
