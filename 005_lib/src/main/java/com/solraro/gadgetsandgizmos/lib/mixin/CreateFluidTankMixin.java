/*
 * Gives MultiFluidTanks three hooks into Create's fluid tank block entity, each run at the start
 * of its target method: before read loads a tag, before removeController runs, and before each
 * tick.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.create.MultiFluidTanks;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FluidTankBlockEntity.class, remap = false)
public abstract class CreateFluidTankMixin {
    /**
     * Runs before Create parses the tag, so whatever MultiFluidTanks sets up is in place when the
     * tank's own read fills its fields.
     */
    @Inject(method = "read", at = @At("HEAD"))
    private void gadgetsngizmos$selectStorage(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        MultiFluidTanks.beforeRead((FluidTankBlockEntity) (Object) this, tag);
    }

    @Inject(method = "removeController", at = @At("HEAD"))
    private void gadgetsngizmos$stashFluids(boolean keepContents, CallbackInfo ci) {
        MultiFluidTanks.beforeRemoveController((FluidTankBlockEntity) (Object) this);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void gadgetsngizmos$sharedTick(CallbackInfo ci) {
        MultiFluidTanks.tick((FluidTankBlockEntity) (Object) this);
    }
}
