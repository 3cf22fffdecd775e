/*
 * Changes how Sable sweeps an entity against sub-levels while sub-level gravity is active for that
 * entity. Grounded entities standing on their own gravity frame's sub-level have their motion
 * re-expressed for each substep's orientation. The entity's bounds centre is computed around a
 * feet pivot instead of Sable's own centre. Two offsets in collide's box setup become half the box
 * height, so the swept box starts and ends around the feet. When gravity is inactive, every hook
 * passes Sable's values through unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adapts Sable's oriented entity sweep to a feet pivot while sub-level gravity is active.
 */
@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class SubLevelGravityCollisionMixin {
    // While on the ground of the gravity frame's own sub-level, align the velocity to the substep orientation.
    @WrapOperation(method = "collide",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lorg/joml/Vector3d;fma(DLorg/joml/Vector3dc;)Lorg/joml/Vector3d;"))
    private static Vector3d gadgetsngizmos$deckNormalMotion(Vector3d position, double distance, Vector3dc motion,
                                                            Operation<Vector3d> original,
                                                            @Local(argsOnly = true) Entity entity,
                                                            @Local(name = "i") int stepIndex,
                                                            @Local(name = "substeps") int substeps) {
        // The support is the sub-level that Sable currently tracks the entity on.
        SubLevel support = SableLevelApi.tracking(entity);
        // The motion is projected only when the entity is grounded, is tracked by a sub-level, has
        // a gravity frame, and that frame names the same sub-level. If any of these fails, Sable's
        // motion is used unchanged.
        if (!entity.onGround() || support == null || !(entity instanceof SubLevelGravityApi.Access access)
                || access.gravityFrame() == null
                || !support.getUniqueId().equals(access.gravityFrame().subLevelId()))
            return original.call(position, distance, motion);

        // The orientation at 1.0 is the end of the tick. The substep orientation uses stepIndex /
        // substeps, so step 2 of 4 samples 0.5.
        Quaterniondc currentSupport = SubLevelGravityApi.orientation(entity, 1.0F);
        Quaterniondc substepSupport = SubLevelGravityApi.orientation(entity,
                (float) stepIndex / substeps);
        // If either orientation is missing, there is nothing to project between and the original
        // motion is used.
        if (currentSupport == null || substepSupport == null)
            return original.call(position, distance, motion);

        Vec3 currentMotion = new Vec3(motion.x(), motion.y(), motion.z());
        // supportVelocity moves the motion from the end-of-tick orientation into the substep
        // orientation. The result goes into a new vector, so Sable's read-only motion is left as
        // it was.
        Vec3 projectedMotion = SubLevelGravityApi.supportVelocity(currentMotion, currentSupport, substepSupport);
        return original.call(position, distance, new Vector3d(projectedMotion.x, projectedMotion.y, projectedMotion.z));
    }

    // Pivot the entity's bounds around its feet while gravity alignment is active.
    @Inject(method = "transformEntityBoundsCenter", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$feetPivot(LevelReusedVectors vec3Temps,
                                                 Quaterniondc containerOrientation, Entity entity,
                                                 Vector3d localBoundsCenter, CallbackInfo ci) {
        // Without a container orientation, or with gravity inactive, Sable computes the centre
        // itself.
        if (containerOrientation != null && SubLevelGravityApi.isActive(entity)) {
            // Rotating local up by the container's orientation gives the support direction in
            // world space.
            Vector3d support = containerOrientation.transform(new Vector3d(0, 1, 0));
            // collisionCenter builds the centre from the entity's position, the support direction
            // and the box height.
            Vec3 feetPosition = SubLevelGravityApi.collisionCenter(entity.position(),
                    new Vec3(support.x, support.y, support.z), entity.getBoundingBox().getYsize());
            // The result is written into Sable's output vector, and the cancel then skips Sable's
            // own computation.
            localBoundsCenter.set(feetPosition.x, feetPosition.y, feetPosition.z);
            ci.cancel();
        }
    }

    // While gravity alignment is active, the first offset is half the box height downwards.
    @WrapOperation(method = "collide", at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lorg/joml/Vector3d;fma(DLorg/joml/Vector3dc;)Lorg/joml/Vector3d;"),
            slice = @Slice(from = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/entity_collision/SubLevelEntityCollision;getHitBoxYaw(Ldev/ryanhcode/sable/companion/math/Pose3dc;)D"),
                    to = @At(value = "INVOKE", ordinal = 0,
                            target = "Ldev/ryanhcode/sable/api/math/OrientedBoundingBox3d;setOrientation(Lorg/joml/Quaterniondc;)Ldev/ryanhcode/sable/api/math/OrientedBoundingBox3d;")))
    private static Vector3d gadgetsngizmos$startAtFeet(Vector3d center, double sign, Vector3dc direction,
                                                       Operation<Vector3d> original,
                                                       @Local(argsOnly = true) Entity entity) {
        // fma adds offset × direction to the centre. For a 1.8-tall box the offset here becomes
        // -0.9. When gravity is inactive, Sable's original scale is kept.
        double feetOffset = SubLevelGravityApi.isActive(entity)
                ? -entity.getBoundingBox().getYsize() / 2.0 : sign;
        return original.call(center, feetOffset, direction);
    }

    // While gravity alignment is active, the second offset is half the box height upwards.
    @WrapOperation(method = "collide", at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lorg/joml/Vector3d;fma(DLorg/joml/Vector3dc;)Lorg/joml/Vector3d;"),
            slice = @Slice(from = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/entity_collision/SubLevelEntityCollision;getHitBoxYaw(Ldev/ryanhcode/sable/companion/math/Pose3dc;)D"),
                    to = @At(value = "INVOKE", ordinal = 0,
                            target = "Ldev/ryanhcode/sable/api/math/OrientedBoundingBox3d;setOrientation(Lorg/joml/Quaterniondc;)Ldev/ryanhcode/sable/api/math/OrientedBoundingBox3d;")))
    private static Vector3d gadgetsngizmos$finishAtFeet(Vector3d center, double sign, Vector3dc direction,
                                                        Operation<Vector3d> original,
                                                        @Local(argsOnly = true) Entity entity) {
        // For the same 1.8-tall box, this offset is +0.9, which pairs with the -0.9 above around
        // the centre.
        double feetOffset = SubLevelGravityApi.isActive(entity)
                ? entity.getBoundingBox().getYsize() / 2.0 : sign;
        return original.call(center, feetOffset, direction);
    }
}
