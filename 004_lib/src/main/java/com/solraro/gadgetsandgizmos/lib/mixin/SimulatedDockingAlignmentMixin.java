/*
 * Lets SimulatedDockingApi override the relative orientation difference that a docking connector
 * pair reports. After the original method returns, both magnets must be block entities and
 * resolveAlignment must return true. In that case the method returns targetDiff, which
 * resolveAlignment received along with the pair's target quaternion.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedDockingApi;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorPair;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DockingConnectorPair.class, remap = false)
public abstract class SimulatedDockingAlignmentMixin {
    @Shadow
    @Final
    private Quaterniond target;

    @Inject(method = "getRelativeOrientationDifference", at = @At("RETURN"), cancellable = true)
    private void gadgetsngizmos$steppedAlignment(
            SimMagnet first,
            SimMagnet second,
            Vector3d targetDiff,
            CallbackInfoReturnable<Vector3d> cir
    ) {
        // The Object casts let the pattern match test SimMagnet values against BlockEntity. If
        // either magnet is not a block entity, or resolution returns false, the original result
        // stands.
        if (!((Object) first instanceof BlockEntity firstBlockEntity)
                || !((Object) second instanceof BlockEntity secondBlockEntity)
                || !SimulatedDockingApi.resolveAlignment(firstBlockEntity, secondBlockEntity, target, targetDiff)) return;
        cir.setReturnValue(targetDiff);
    }
}
