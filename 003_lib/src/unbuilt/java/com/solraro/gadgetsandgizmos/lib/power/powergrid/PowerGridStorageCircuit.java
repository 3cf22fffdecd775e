/*
 * Models one storage connector as a two-terminal voltage source inside the powergrid circuit
 * simulation. `build` must run first. Until then `source` is null, so every reading returns 0 and
 * `settle` does nothing. `configure` sets the source's voltage and internal resistance from the
 * stored energy and the output limits. The simulation reads those through the provider lambdas.
 * Once per tick, `settle` turns the measured power into an FE transfer on the host's storage.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;
import com.solraro.gadgetsandgizmos.lib.power.EnergyUnitConversion;

import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;
import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.ProvidedVoltageSourceCoupling;

final class PowerGridStorageCircuit {
    private ProvidedVoltageSourceCoupling source;
    private double voltage;
    private float resistance = 1000.0F;
    /**
     * Long.MIN_VALUE stands for "never settled", so the first `settle` call always runs.
     */
    private long settledTick = Long.MIN_VALUE;

    void build(IElectricEntity.CircuitBuilder builder) {
        builder.setTerminalCount(2);
        this.source = new PreciseVoltageSource(builder.terminalNode(0), builder.terminalNode(1));
        // The lambdas read the fields on each query, so later `configure` or `disable` calls reach
        // the simulation without rebuilding the circuit.
        this.source.setVoltageProvider(() -> this.voltage);
        this.source.setResistanceProvider(() -> this.resistance);
        builder.add(this.source);
    }

    /**
     * Built from `amps` and `volts`, each of which is already 0 when the network is missing or not
     * converged. Any non-finite product is reported as 0.
     */
    double watts() {
        double value = this.amps() * this.volts();
        return Double.isFinite(value) ? value : 0.0;
    }

    double volts() {
        if (this.source == null || this.source.getNetwork() == null || !this.source.isConverged()) {
            return 0.0;
        }
        double value = this.source.getPositive().getVoltage() - this.source.getNegative().getVoltage();
        return Double.isFinite(value) ? value : 0.0;
    }

    double amps() {
        if (this.source == null || this.source.getNetwork() == null || !this.source.isConverged()) {
            return 0.0;
        }
        double value = this.source.getCurrent();
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Runs at most once per tick value. Below 1e-9 W, or when not connected, the tick is still
     * marked as settled but nothing is transferred. With non-negative watts, the FE cap is
     * |voltage| × voltToFE, saturating at Long.MAX_VALUE. With negative watts, no cap is applied.
     */
    void settle(ElectricalStorage host, long tick, boolean connected) {
        if (this.settledTick == tick) return;
        if (this.source == null) return;
        this.settledTick = tick;
        double watts = this.watts();
        if (!connected || Math.abs(watts) <= 1.0e-9) return;
        // Read straight from the terminals, so this skips the convergence and finiteness checks
        // that `volts` applies.
        double voltage = this.source.getPositive().getVoltage() - this.source.getNegative().getVoltage();
        long maxOutput = watts >= 0.0
                ? (long) Math.min((double) Long.MAX_VALUE,
                        Math.abs(voltage) * IFEBridgeHandler.voltToFE())
                : Long.MAX_VALUE;
        EnergyUnitConversion.transfer(host.electricalStorage(), watts, IFEBridgeHandler.wattToFE(), maxOutput);
    }

    /**
     * The stored energy is split evenly across the connectors, with at least one connector
     * assumed. The power each connector may deliver is the smaller of `outputWatts` and that share
     * converted to watts. A zero or negative result, or a zero voltage limit, leaves the source at
     * 0 V behind 1000 Ω.
     */
    void configure(long stored, int connectors, double outputWatts, double outputVoltage) {
        double fePerWatt = IFEBridgeHandler.wattToFE();
        if (!Double.isFinite(fePerWatt) || fePerWatt <= 0.0) {
            this.disable();
            return;
        }
        long share = stored / Math.max(1, connectors);
        double output = Math.min(outputWatts, share / fePerWatt);
        if (output <= 0.0 || outputVoltage <= 0.0) {
            this.voltage = 0.0;
            this.resistance = 1000.0F;
            return;
        }

        // The simulated port delivers P = V²/4R into a matched load.
        this.voltage = Math.min(outputVoltage, Math.sqrt(4.0 * output * 1.0e6));
        double requiredResistance = Math.clamp(this.voltage * this.voltage / (4.0 * output), 1.0e-6, 1.0e6);
        this.resistance = (float) requiredResistance;
        // The cast to float may round down. Stepping up one ulp keeps R at or above the required
        // value, so the matched-load power never goes over `output`.
        if (this.resistance < requiredResistance) this.resistance = Math.nextUp(this.resistance);
    }

    /**
     * Leaves the source at 0 V behind 1e6 Ω, the largest resistance `configure` ever sets.
     */
    void disable() {
        this.voltage = 0.0;
        this.resistance = 1.0e6F;
    }

    private static final class PreciseVoltageSource extends ProvidedVoltageSourceCoupling {
        /**
         * Starts at 1000 Ω, matching the field's default, before any provider is consulted.
         */
        private PreciseVoltageSource(IElectricNode positive, IElectricNode negative) {
            super(positive, negative, 1000.0F);
        }

        @Override
        public void setResistance(float value) {
            float previous = this.getResistance();
            super.setResistance(value);
            if (this.getNetwork() != null) {
                double previousConductance = previous;
                double nextConductance = value;
                double delta = previousConductance - nextConductance
                        + (nextConductance - previousConductance);
                if (delta != 0.0) {
                    this.getNetwork().alterConductanceMatrix(this.getIndex(), this.getIndex(), delta);
                }
            }
        }
    }
}
