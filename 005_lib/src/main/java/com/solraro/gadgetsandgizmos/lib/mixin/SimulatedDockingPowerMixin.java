/*
 * Adds a boolean automation-power flag to Simulated's docking connector, reached through
 * SimulatedDockingApi.PowerControl. In updateSignal, the neighbour-redstone check is wrapped so
 * SimulatedDockingApi.effectivePower decides the final powered value from the level, the position
 * and the real redstone reading. The flag is saved and loaded with the block entity's tag.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedDockingApi;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds an automation-owned power flag to Simulated's docking connector, used when it updates its
 * redstone signal and saved with the block entity.
 */
@Mixin(value = DockingConnectorBlockEntity.class, remap = false)
public abstract class SimulatedDockingPowerMixin implements SimulatedDockingApi.PowerControl {
    @Unique
    private boolean gadgetsngizmos$automationPowered;

    @Override
    public boolean dockingAutomationPowered() {
        return gadgetsngizmos$automationPowered;
    }

    @Override
    public void dockingAutomationPowered(boolean powered) {
        gadgetsngizmos$automationPowered = powered;
    }

    @WrapOperation(method = "updateSignal",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;hasNeighborSignal(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean gadgetsngizmos$retainPower(Level level, BlockPos position,
            Operation<Boolean> original) {
        // The original hasNeighborSignal call always runs, and its result is passed to
        // effectivePower rather than replaced.
        return SimulatedDockingApi.effectivePower(level, position, original.call(level, position));
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void gadgetsngizmos$writePower(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
            CallbackInfo ci) {
        // clientPacket is not checked, so the flag goes into both saved data and client sync
        // packets.
        tag.putBoolean("GadgetsAutomationPowered", gadgetsngizmos$automationPowered);
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void gadgetsngizmos$readPower(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
            CallbackInfo ci) {
        // CompoundTag.getBoolean returns false when the key is missing, so a tag without this key
        // loads as unpowered.
        gadgetsngizmos$automationPowered = tag.getBoolean("GadgetsAutomationPowered");
    }
}
