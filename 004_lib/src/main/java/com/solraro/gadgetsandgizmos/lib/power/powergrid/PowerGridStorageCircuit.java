/*
 * Builds a two-terminal circuit around a limited source and reads its converged voltage, current
 * and power. Once per game tick, settle moves the measured watts into or out of the host storage.
 * configure sizes the source from this connector's share of stored energy and its output limits,
 * and disable turns it fully off. build must run first, because every other method does nothing or
 * returns 0 while source is null.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalStorage;
import com.solraro.gadgetsandgizmos.lib.power.EnergyUnitConversion;

import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;

/**
 * One physical storage terminal. A limited voltage source across its terminals
 * exchanges PowerGrid watts with internal storage.
 */
final class PowerGridStorageCircuit {
    private PowerGridLimitedSource source;
    /**
     * Makes settle run at most once per game tick for this circuit.
     */
    private long settledTick = Long.MIN_VALUE;

    void build(IElectricEntity.CircuitBuilder builder) {
        builder.setTerminalCount(2);
        source = new PowerGridLimitedSource(builder.terminalNode(0), builder.terminalNode(1));
        builder.add(source);
    }

    double watts() {
        double val = amps() * volts();
        // An overflow or NaN product reads as 0 watts.
        return Double.isFinite(val) ? val : 0;
    }

    double volts() {
        // Reads 0 until the source belongs to a network and the solver has converged.
        if (source == null || source.getNetwork() == null || !source.isConverged())
            return 0;
        double val = source.getPositive().getVoltage() - source.getNegative().getVoltage();
        return Double.isFinite(val) ? val : 0;
    }

    double amps() {
        if (source == null || source.getNetwork() == null || !source.isConverged())
            return 0;
        double val = source.getCurrent();
        return Double.isFinite(val) ? val : 0;
    }

    void settle(ElectricalStorage host, long tick, boolean connected) {
        if (settledTick == tick || source == null)
            return;
        settledTick = tick;
        double watts = watts();
        // A disconnected terminal or power within 1E-9 W moves no energy.
        if (!connected || Math.abs(watts) <= 1E-9)
            return;
        EnergyUnitConversion.transfer(host.electricalStorage(), watts, IFEBridgeHandler.wattToFE(), Long.MAX_VALUE);
    }

    /**
     * Sets the source so its maximum power transfer matches the per-connector
     * output budget: the series resistance is V^2 / (4P). Input is allowed while
     * the storage is not full.
     */
    void configure(long stored, long capacity, int connectors, double outputWatts, double outputVolts,
                   double safeAmps) {
        if (source == null)
            return;
        double wattsToFE = IFEBridgeHandler.wattToFE();
        if (!Double.isFinite(wattsToFE) || wattsToFE <= 0) {
            disable();
            return;
        }
        // Each connector gets an equal share of stored energy: 10,000 FE across 4 connectors is
        // 2,500 FE, which is 250 W at a ratio of 10, then capped at outputWatts.
        long available = stored / Math.max(1, connectors);
        double maximum = Math.min(outputWatts, available / wattsToFE);
        // With no power budget or zero volts the source sits at 0 V and 1000 ohms, and only
        // accepts input while storage is not full.
        if (maximum <= 0 || outputVolts == 0) {
            source.configure(0, 1000, safeAmps, stored < capacity, false);
            return;
        }
        // Capping |V| at sqrt(4P x 10^6) keeps V^2/(4P) at or below the 10^6 ohm clamp; for 250 W
        // at 100 V, R = 10,000 / 1,000 = 10 ohms, and the peak transfer V^2/(4R) is back to 250 W.
        double voltage = Math.copySign(Math.min(Math.abs(outputVolts),
            Math.sqrt(4 * maximum * 1_000_000)), outputVolts);
        // The lower bound of 1E-6 ohms stops a very small voltage from giving a zero or near-zero
        // resistance.
        double target = Math.clamp(voltage * voltage / (4 * maximum), 1E-6, 1_000_000);
        source.configure(voltage, target, safeAmps, stored < capacity, true);
    }

    void disable() {
        if (source != null)
            source.configure(0, 1000, 0, false, false);
    }
}
