/*
 * Lets other code pin the gas output of a hot air burner block entity in place of the output it
 * would get from its own signal. setControlledGasVolume clamps the request to what the burner
 * produces, stores it, and sets the signal strength to match. While a finite value is stored,
 * getGasOutput returns it and updateSignal is skipped. The value travels only in client packets,
 * so a read from a save leaves it at NaN.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.control.LiftingGasControl;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity", remap = false)
public abstract class AeronauticsHotAirControlMixin implements LiftingGasControl {
    /**
     * NaN means no control, and any finite value is the pinned output; the field is volatile so a
     * value written on one thread is seen by readers on another.
     */
    @Unique private volatile double gadgetsngizmos$gasVolume = Double.NaN;

    @Shadow protected ScrollValueBehaviour hotAirAmountBehaviour;
    @Shadow protected int signalStrength;
    @Shadow public abstract void updateSignal();

    @Override
    public void setControlledGasVolume(double volume) {
        if (!((BlockEntity) (Object) this).hasLevel() || ((BlockEntity) (Object) this).getLevel().isClientSide || ((BlockEntity) (Object) this).isRemoved()) return;
        double produced = hotAirAmountBehaviour == null ? 0 : Math.max(0, hotAirAmountBehaviour.value);
        // Examples with produced = 8: a request of 12 gives 8, a request of -3 gives 0, and NaN or
        // infinity gives 0.
        gadgetsngizmos$gasVolume = Double.isFinite(volume) ? Math.clamp(volume, 0, produced) : 0;
        // Scales to 0..15 and rounds up: a volume of 3 out of 8 gives ceil(5.625) = 6, so any
        // non-zero volume gives at least 1.
        signalStrength = produced <= 0 ? 0 : (int)Math.ceil(15 * gadgetsngizmos$gasVolume / produced);
    }

    @Override
    public void clearControlledGasVolume() {
        // Cleared before the level check, so control ends even on a client or removed entity; only
        // the signal recompute is skipped there.
        gadgetsngizmos$gasVolume = Double.NaN;
        if (!((BlockEntity) (Object) this).hasLevel() || ((BlockEntity) (Object) this).getLevel().isClientSide || ((BlockEntity) (Object) this).isRemoved()) return;
        updateSignal();
    }

    @Inject(method = "getGasOutput", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$controlledVolume(CallbackInfoReturnable<Double> ci) {
        if (Double.isFinite(gadgetsngizmos$gasVolume)) ci.setReturnValue(gadgetsngizmos$gasVolume);
    }

    @Inject(method = "updateSignal", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$retainControl(CallbackInfo ci) {
        // Cancelling stops the burner from overwriting the signal strength set by
        // setControlledGasVolume.
        if (Double.isFinite(gadgetsngizmos$gasVolume)) ci.cancel();
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void gadgetsngizmos$writeControl(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (clientPacket && Double.isFinite(gadgetsngizmos$gasVolume)) nbt.putDouble("GGLControlledGasVolume", gadgetsngizmos$gasVolume);
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void gadgetsngizmos$readControl(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        gadgetsngizmos$gasVolume = clientPacket && nbt.contains("GGLControlledGasVolume") ? nbt.getDouble("GGLControlledGasVolume") : Double.NaN;
    }
}
