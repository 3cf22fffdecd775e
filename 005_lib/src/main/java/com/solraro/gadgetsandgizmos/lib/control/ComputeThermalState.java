/*
 * Tracks a computer's temperature, thermal-shutdown flag, overclock state, energy buffer and a
 * pair of water tanks, and provides static formulas for CPU heat and energy cost. tick advances
 * the state once per step and applies shutdown with hysteresis: shutdown starts at SHUTDOWN and
 * clears only once the temperature falls to RESTART. synchronize, save and load copy the same
 * state to and from another side or NBT.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class ComputeThermalState {
    public static final double AMBIENT = 20;
    public static final double SHUTDOWN = 103; /// Thermal shutdown happens at this temperature.
    /**
     * Temperatures between RESTART and SHUTDOWN keep whichever shutdown state was already in
     * effect.
     */
    public static final double RESTART = 85;

    public static double cpuHeatMultiplier(double temperature, double aggression, double overdrive) {
        return cpuHeatMultiplier(temperature, aggression, overdrive, 40.0, 75.0);
    }

    public static double cpuHeatMultiplier(double temperature, double aggression,
            double overdrive, double heatStart, double heatFull) {
        if (!Double.isFinite(temperature) || !Double.isFinite(aggression) || aggression < 0.0
                || !Double.isFinite(overdrive) || overdrive < 0.0 || !Double.isFinite(heatStart)
                || !Double.isFinite(heatFull) || heatFull <= heatStart)
            throw new IllegalArgumentException("Invalid CPU heat multipliers");
        // Blends linearly from aggression to overdrive as the temperature goes from heatStart to
        // heatFull; with the defaults, aggression 1 and overdrive 3 at 57.5 give 1 + 2 × 0.5 = 2.
        return aggression + (overdrive - aggression)
                * Math.clamp((temperature - heatStart) / (heatFull - heatStart), 0.0, 1.0);
    }

    private double temperature = AMBIENT;
    private boolean shutdown;
    private boolean overclocked;
    private int energyPerTick;
    /**
     * Capacity and both transfer limits are equal, so one call can fill or empty the whole buffer.
     */
    private final EnergyStorage energy = new EnergyStorage(2_000_000, 2_000_000, 2_000_000);
    /**
     * Both tanks hold at most 4,000 units and accept only fluids tagged as water.
     */
    private final FluidTank coolant = new FluidTank(4_000, stack -> stack.is(FluidTags.WATER));
    private final FluidTank coolantOutlet = new FluidTank(4_000, stack -> stack.is(FluidTags.WATER));
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return shutdown ? 0 : energy.receiveEnergy(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return energy.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return !shutdown;
        }
    }; /// Insert-only view of the energy buffer that refuses energy while shut down.

    public EnergyStorage energy() {
        return energy;
    }

    public IEnergyStorage energyInput() {
        return input;
    }

    public FluidTank coolant() {
        return coolant;
    }

    public FluidTank coolantOutlet() {
        return coolantOutlet;
    }

    public int coolantStored() {
        return coolant.getFluidAmount() + coolantOutlet.getFluidAmount();
    }

    /**
     * Moves as much of the inlet tank as the outlet tank can accept and returns the amount drained
     * from the inlet, or 0 when nothing moves.
     */
    public int processCoolant() {
        int accepted = coolantOutlet.fill(coolant.getFluid(), IFluidHandler.FluidAction.SIMULATE);
        var drained = coolant.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return 0;
        coolantOutlet.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        return drained.getAmount();
    }

    public double temperature() {
        return temperature;
    }

    public boolean shutdown() {
        return shutdown;
    }

    public boolean overclocked() {
        // Forced to false while shut down, even if the stored flag is still set.
        return overclocked && !shutdown;
    }

    public int energyPerTick() {
        return shutdown ? 0 : energyPerTick;
    }

    public void tick(boolean running, double temperatureRate, double coolingRate, int energyPerTick) {
        tick(running, temperatureRate, coolingRate, energyPerTick, 1.0);
    }

    public void tick(boolean running, double temperatureRate, double coolingRate, int energyPerTick, double thermalMass) {
        if (!Double.isFinite(thermalMass) || thermalMass < 1) throw new IllegalArgumentException("Thermal mass must be finite and at least one");
        // Dividing by thermalMass slows both heating and cooling; negative rates count as zero.
        double next = temperature + (Math.max(0, temperatureRate) - Math.max(0, coolingRate)) / thermalMass;
        // While running below the limit, one step can reach SHUTDOWN but not pass it; example: 100
        // with rate 10, cooling 2 and mass 2 gives 104, capped to 103, which then triggers
        // shutdown.
        if (running && temperature < SHUTDOWN) next = Math.min(SHUTDOWN, next);
        // The result always stays within AMBIENT to 1,000.
        temperature = Math.max(AMBIENT, Math.min(1_000, next));
        if (temperature >= SHUTDOWN) shutdown = true;
        else if (temperature <= RESTART) shutdown = false;
        overclocked = running && !shutdown;
        // The requested energy cost is recorded only while running and not shut down, and negative
        // requests become 0.
        this.energyPerTick = overclocked ? Math.max(0, energyPerTick) : 0;
    }

    public void synchronize(double temperature, boolean shutdown) {
        // A non-finite temperature is replaced by AMBIENT before clamping to the same range that
        // tick uses.
        this.temperature = Math.max(AMBIENT, Math.min(1_000, Double.isFinite(temperature) ? temperature : AMBIENT));
        this.shutdown = shutdown;
        if (shutdown) {
            overclocked = false;
            energyPerTick = 0;
        }
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("Energy", energy.getEnergyStored());
        tag.put("Coolant", coolant.writeToNBT(registries, new CompoundTag()));
        tag.put("CoolantOutlet", coolantOutlet.writeToNBT(registries, new CompoundTag()));
        tag.putDouble("Temperature", temperature);
        tag.putBoolean("Shutdown", shutdown);
        tag.putBoolean("Overclocked", overclocked);
        tag.putInt("EnergyPerTick", energyPerTick);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // The buffer is emptied first, so the saved amount replaces the current one instead of
        // adding to it.
        energy.extractEnergy(Integer.MAX_VALUE, false);
        energy.receiveEnergy(Math.max(0, tag.getInt("Energy")), false);
        coolant.readFromNBT(registries, tag.getCompound("Coolant"));
        coolantOutlet.readFromNBT(registries, tag.getCompound("CoolantOutlet"));
        // A tag without Temperature loads as AMBIENT, and the overclock flag and energy cost are
        // then cleared whenever the loaded state is shut down.
        synchronize(tag.contains("Temperature") ? tag.getDouble("Temperature") : AMBIENT, tag.getBoolean("Shutdown"));
        overclocked = tag.getBoolean("Overclocked") && !shutdown;
        energyPerTick = overclocked ? Math.max(0, tag.getInt("EnergyPerTick")) : 0;
    }

    public static double heatForCpuLoad(double cpuLoadRatio, double bufferedWorkHeat, double recoveryHeat) {
        if (!Double.isFinite(cpuLoadRatio) || !Double.isFinite(bufferedWorkHeat) || bufferedWorkHeat < 0 || !Double.isFinite(recoveryHeat) || recoveryHeat < 0 || recoveryHeat > 10) throw new IllegalArgumentException("Invalid CPU heat curve");
        double budget = Math.clamp(cpuLoadRatio, 0, 4);
        // A positive recoveryHeat bends the load curve so it still passes through 0 and 1 but
        // stays lower in between; example: recoveryHeat 1 at load 0.5 gives expm1(0.5) / expm1(1)
        // ≈ 0.65 / 1.72 ≈ 0.38.
        double easedBudget = recoveryHeat == 0 ? budget : Math.expm1(recoveryHeat * budget) / Math.expm1(recoveryHeat);
        // Never drops below 5% of bufferedWorkHeat, even at zero load; the load itself is clamped
        // to 0–4.
        return bufferedWorkHeat * Math.max(0.05, easedBudget);
    }

    public static int temperatureEnergyCost(double temperature, int seethingEnergyPerTick, double seethingTemperature) {
        if (seethingEnergyPerTick < 0 || !Double.isFinite(seethingTemperature) || seethingTemperature <= AMBIENT)
            throw new IllegalArgumentException("Invalid temperature energy settings");
        // Example: at 60 with seething temperature 100 and 80 per tick, the share is 40 / 80 =
        // 0.5, giving 40.
        if (!Double.isFinite(temperature) || temperature <= AMBIENT || seethingEnergyPerTick == 0) return 0;
        var proportion = (temperature - AMBIENT) / (seethingTemperature - AMBIENT);
        /// Linear share of the seething cost, measured from ambient temperature.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(seethingEnergyPerTick * proportion));
    }

    public static int energyCost(long measuredNanos, int energyPerMicrosecond, double cpuCostQuantumMicros,
            double temperature,
            int seethingEnergyPerTick,
            double seethingTemperature) {
        // Adds the load cost and the temperature cost as longs, then caps the sum at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE,
                (long) energyCost(measuredNanos, energyPerMicrosecond, cpuCostQuantumMicros)
                        + temperatureEnergyCost(temperature, seethingEnergyPerTick, seethingTemperature));
    }

    public static int energyCost(long measuredNanos, int energyPerMicrosecond, double cpuCostQuantumMicros) {
        // Zero or negative load or rate costs nothing, before the quantum is even checked.
        if (measuredNanos <= 0 || energyPerMicrosecond <= 0) return 0;
        if (!Double.isFinite(cpuCostQuantumMicros) || cpuCostQuantumMicros <= 0)
            throw new IllegalArgumentException("CPU load quantum must be positive");
        /// Load is measured in nanoseconds; the quantum is given in microseconds, and every started quantum is charged.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.ceil(measuredNanos / (cpuCostQuantumMicros * 1_000D)) * energyPerMicrosecond);
    }
}
