/*
 * Runs after SmartBlockEntity.invalidate completes and, when the entity implements
 * VirtualKineticProvider, calls invalidate on each KineticBlockEntity it lists; other
 * SmartBlockEntities are untouched.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.virtualkinetics.VirtualKineticProvider;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates the virtual kinetics of a virtual kinetic provider together with the provider itself.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class VirtualKineticSmartBlockEntityMixin {
    @Inject(method = "invalidate", at = @At("TAIL"))
    private void gadgetsngizmos$invalidateVirtualKinetics(CallbackInfo ci) {
        // TAIL placement means the provider has finished its own invalidation before any of its
        // virtual kinetics are invalidated.
        if (!((Object) this instanceof VirtualKineticProvider provider)) return;
        for (KineticBlockEntity virtual : provider.ct$getVirtualKinetics()) virtual.invalidate();
    }
}
