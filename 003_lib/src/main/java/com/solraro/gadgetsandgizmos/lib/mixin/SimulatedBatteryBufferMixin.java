/*
 * Exposes SingleBattery's private energy field as SimulatedConnectorStorage.EnergyBuffer, so
 * connector storage can read and overwrite the stored amount directly; Mixin generates both
 * accessor bodies.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedConnectorStorage;

import dev.simulated_team.simulated.multiloader.energy.SingleBattery;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SingleBattery.class, remap = false)
public interface SimulatedBatteryBufferMixin extends SimulatedConnectorStorage.EnergyBuffer {
    @Override
    @Accessor("energy")
    int gadgetsngizmos$getBufferEnergy();

    @Override
    @Accessor("energy")
    void gadgetsngizmos$setBufferEnergy(int energy);
}
