/*
 * Moves the first of the four vectors handed to the rotary constraint configuration by whatever
 * BearingAttachments.offsetAnchor computes for this block entity, leaving the other three as they
 * were.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.kinetics.BearingAttachments;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Offsets the first anchor of the swivel bearing's rotary constraint.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity", remap = false)
public abstract class SwivelBearingOffsetMixin {

    @ModifyArg(
            method = "attachConstraints",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/physics/constraint/RotaryConstraintConfiguration;<init>(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V"
            ),
            index = 0
    )
    private Vector3dc gadgetsngizmos$offset(Vector3dc pos) {
        // The helper works on its own copy of the anchor, so the caller's vector is not changed
        // through it; the cast through Object is needed because the mixin class does not extend
        // BlockEntity.
        return BearingAttachments.offsetAnchor((BlockEntity) (Object) this, new Vector3d(pos));
    }
}
