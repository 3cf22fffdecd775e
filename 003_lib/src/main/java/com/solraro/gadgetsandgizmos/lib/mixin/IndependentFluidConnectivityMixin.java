/*
 * Keeps containers that implement IndependentFluidContainer out of Create's tank handling when
 * multiblocks form, widen or split, by rewriting each hasTank check in ConnectivityHandler; every
 * other container answers exactly as before.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.simibubi.create.api.connectivity.ConnectivityHandler;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ConnectivityHandler.class, remap = false)
public abstract class IndependentFluidConnectivityMixin {
    @Redirect(method = {"tryToFormNewMulti", "tryToFormNewMultiOfWidth", "splitMultiAndInvalidate"}, at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/blockEntity/IMultiBlockEntityContainer$Fluid;hasTank()Z"))
    private static boolean gadgetsngizmos$transferOrdinaryTanks(IMultiBlockEntityContainer.Fluid container) {
        // For an independent container the answer is false and hasTank is never called; otherwise
        // hasTank decides.
        return container instanceof IndependentFluidContainer == false && container.hasTank();
    }
}
