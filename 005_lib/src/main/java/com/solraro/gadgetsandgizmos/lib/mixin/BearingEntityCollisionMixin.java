/*
 * Intercepts Sable's per-block entity collision shape for sub-levels at its start. It returns an
 * empty shape whenever SubLevelCollisionOverrides reports collisions disabled at the block's
 * column in the entity's level, so entities pass through those blocks. Otherwise Sable computes
 * the shape as usual.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelCollisionOverrides;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class BearingEntityCollisionMixin {
    @Inject(method = "getSubLevelEntityCollisionShape", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$shape(Entity entity, Vector3dc center, Pose3dc pose, BlockState state, LevelAccelerator level, BlockPos pos, LevelReusedVectors vectors, CallbackInfoReturnable<VoxelShape> ci) {
        // Only X and Z of the block position are passed, so the check covers every height in that
        // column; the entity's level is used, not the accelerator argument.
        if (SubLevelCollisionOverrides.disabled(entity.level(), pos.getX(), pos.getZ())) ci.setReturnValue(Shapes.empty());
    }
}
