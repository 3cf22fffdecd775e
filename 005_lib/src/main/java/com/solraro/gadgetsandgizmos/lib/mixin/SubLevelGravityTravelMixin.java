/*
 * Re-orients living-entity movement for entities that SubLevelGravityApi reports as active, so
 * walking, climbing and jumping follow that entity's own down direction. Inside travel, every
 * velocity read and the result of handleRelativeFrictionAndCalculateMovement pass through toLocal.
 * Every velocity write and move call passes through toWorld, so the travel arithmetic works on
 * converted vectors while the entity's stored motion is written back through toWorld.
 * jumpFromGround and handleRelativeFrictionAndCalculateMovement are replaced outright when the
 * entity is active and left untouched otherwise.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class SubLevelGravityTravelMixin extends Entity {
    @Shadow protected boolean jumping;

    protected SubLevelGravityTravelMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Shadow public abstract boolean onClimbable();
    @Shadow private Vec3 handleOnClimbable(Vec3 movement) { throw new AssertionError(); }
    @Shadow private float getFrictionInfluencedSpeed(float friction) { throw new AssertionError(); }
    @Shadow protected abstract float getJumpPower();

    /**
     * When active, the wrapped jump never runs. The velocity component along up is set to exactly
     * jumpPower and the rest is kept: with up (0,1,0), velocity (0.1,-0.3,0) and power 0.42, 0.72
     * is added along up, giving (0.1,0.42,0). That exact result holds when up has length 1.
     */
    @WrapMethod(method = "jumpFromGround")
    private void gadgetsngizmos$jumpAlongGravity(Operation<Void> original) {
        if (!SubLevelGravityApi.isActive(this)) {
            original.call();
            return;
        }

        float jumpPower = this.getJumpPower();
        // A power this small skips the jump entirely, leaving velocity and hasImpulse unchanged.
        if (jumpPower <= 1.0E-5f) return;

        Vec3 up = SubLevelGravityApi.down(this).scale(-1.0D);
        Vec3 velocity = this.getDeltaMovement();
        this.setDeltaMovement(velocity.add(up.scale(jumpPower - velocity.dot(up))));
        // Sprinting adds a push of 0.2 built from the forward input vector, the yaw and up, so the
        // boost lies along the tilted ground plane.
        if (this.isSprinting()) {
            this.addDeltaMovement(SubLevelGravityApi.movementInput(new Vec3(0.0D, 0.0D, 1.0D), 0.2f, this.getYRot(), up));
        }
        this.hasImpulse = true;
    }

    /**
     * The write-side wrappers below mirror this read-side one; travel has to see reads and writes
     * in matching frames, or a value read through toLocal and written back unconverted would land
     * on the wrong axes.
     */
    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$localVelocity(LivingEntity entity, Operation<Vec3> original) {
        return SubLevelGravityApi.toLocal(entity, original.call(entity));
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void gadgetsngizmos$worldVelocity(LivingEntity entity, Vec3 movement, Operation<Void> original) {
        original.call(entity, SubLevelGravityApi.toWorld(entity, movement));
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setDeltaMovement(DDD)V"))
    private void gadgetsngizmos$worldComponents(LivingEntity entity, double x, double y, double z, Operation<Void> original) {
        Vec3 movement = SubLevelGravityApi.toWorld(entity, new Vec3(x, y, z));
        original.call(entity, movement.x, movement.y, movement.z);
    }

    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void gadgetsngizmos$worldMovement(LivingEntity entity, MoverType mover, Vec3 movement, Operation<Void> original) {
        original.call(entity, mover, SubLevelGravityApi.toWorld(entity, movement));
    }

    /**
     * When active, this call returns a world vector from the injected body below; converting it
     * here hands travel the local velocity its later steps work on.
     */
    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;handleRelativeFrictionAndCalculateMovement(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$localTravel(LivingEntity entity, Vec3 input, float friction, Operation<Vec3> original) {
        return SubLevelGravityApi.toLocal(entity, original.call(entity, input, friction));
    }

    /**
     * The look direction is converted too, so the look-based steps in travel line up with the
     * local velocity.
     */
    @WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getLookAngle()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 gadgetsngizmos$localLook(LivingEntity entity, Operation<Vec3> original) {
        return SubLevelGravityApi.toLocal(entity, original.call(entity));
    }

    /**
     * When active, replays the movement step in the gravity frame: input is applied, climbing
     * limits act on the local velocity, the entity moves in world space, and the post-move
     * velocity is read back as local. Climbing or powder-snow walking with a horizontal collision
     * or a held jump sets local y to 0.2. The result is returned in world space and the normal
     * body is cancelled.
     */
    @Inject(method = "handleRelativeFrictionAndCalculateMovement", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$orientedMovement(Vec3 input, float friction, CallbackInfoReturnable<Vec3> info) {
        if (!SubLevelGravityApi.isActive(this)) return;
        this.moveRelative(this.getFrictionInfluencedSpeed(friction), input);
        Vec3 velocity = this.handleOnClimbable(SubLevelGravityApi.toLocal(this, this.getDeltaMovement()));
        this.setDeltaMovement(SubLevelGravityApi.toWorld(this, velocity));
        this.move(MoverType.SELF, this.getDeltaMovement());
        velocity = SubLevelGravityApi.toLocal(this, this.getDeltaMovement());
        if ((this.horizontalCollision || this.jumping)
        && (this.onClimbable() || this.getInBlockState().is(Blocks.POWDER_SNOW) && PowderSnowBlock.canEntityWalkOnPowderSnow(this))) {
            velocity = new Vec3(velocity.x, 0.2D, velocity.z);
        }
        info.setReturnValue(SubLevelGravityApi.toWorld(this, velocity));
    }
}
