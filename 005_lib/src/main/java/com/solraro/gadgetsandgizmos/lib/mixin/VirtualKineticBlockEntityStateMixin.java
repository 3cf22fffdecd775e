/*
 * Mirrors two BlockEntity setters onto the virtual kinetics of any block entity that implements
 * VirtualKineticProvider. After setLevel or setBlockState finishes, each KineticBlockEntity from
 * ct$getVirtualKinetics receives the same argument. Every other block entity returns from the hook
 * at once, and an empty list leaves nothing to forward.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.virtualkinetics.VirtualKineticProvider;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class VirtualKineticBlockEntityStateMixin {
    /**
     * Passes the level given to a virtual kinetic provider on to each of its virtual kinetics.
     */
    @Inject(method = "setLevel", at = @At("TAIL"))
    private void gadgetsngizmos$setVirtualLevel(Level level, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class isn't a VirtualKineticProvider
        // at compile time. The pattern variable then gives the provider without a second cast.
        if (!((Object) this instanceof VirtualKineticProvider provider)) return;
        // Injecting at TAIL means the provider's own level is already set before its virtual
        // kinetics receive it.
        for (KineticBlockEntity virtual : provider.ct$getVirtualKinetics()) virtual.setLevel(level);
    }

    /**
     * Passes the block state given to a virtual kinetic provider on to each of its virtual kinetics.
     */
    @Inject(method = "setBlockState", at = @At("TAIL"))
    private void gadgetsngizmos$setVirtualState(BlockState state, CallbackInfo ci) {
        if (!((Object) this instanceof VirtualKineticProvider provider)) return;
        // As with the level, the provider's state is updated first and each virtual kinetic then
        // gets the same state object.
        for (KineticBlockEntity virtual : provider.ct$getVirtualKinetics()) virtual.setBlockState(state);
    }
}
