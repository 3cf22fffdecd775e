/*
 * Makes Create redstone links ignore distance when either end implements DistanceIndependentLink.
 * For such a pair the range check returns true at once; for every other pair the original check
 * runs.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.control.DistanceIndependentLink;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RedstoneLinkNetworkHandler.class, remap = false)
public abstract class RedstoneLinkRangeMixin {
    @Inject(method = "withinRange", at = @At("HEAD"), cancellable = true)
    private static void gadgetsngizmos$remoteRange(IRedstoneLinkable transmitter, IRedstoneLinkable receiver, CallbackInfoReturnable<Boolean> ci) {
        // One marked end is enough, so a marked link reaches ordinary links at any distance.
        if (transmitter instanceof DistanceIndependentLink || receiver instanceof DistanceIndependentLink) ci.setReturnValue(true);
    }
}
