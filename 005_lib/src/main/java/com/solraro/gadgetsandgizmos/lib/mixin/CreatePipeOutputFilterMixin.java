/*
 * Narrows Create's check for whether a pipe may pull fluid from a side. After the original answer,
 * PipeOutputFilters can veto a pull that was allowed.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.create.PipeOutputFilters;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FluidTransportBehaviour.class, remap = false)
public abstract class CreatePipeOutputFilterMixin {
    @Inject(method = "canPullFluidFrom", at = @At("RETURN"), cancellable = true)
    private void gadgetsngizmos$outputFilters(FluidStack fluid, BlockState state, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        // A refusal or an empty stack is left as is, so filters can only turn true into false and
        // never grant a pull.
        if (!cir.getReturnValueZ() || fluid.isEmpty()) return;

        if (!PipeOutputFilters.accepts((FluidTransportBehaviour) (Object) this, fluid, direction)) cir.setReturnValue(false);
    }
}
