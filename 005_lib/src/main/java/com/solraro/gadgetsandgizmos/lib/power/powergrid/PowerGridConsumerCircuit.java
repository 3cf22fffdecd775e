/*
 * Runs a two-terminal PowerGridLimitedSource inside the grid simulation so that one connector can
 * draw power for an ElectricalConsumer and turn it into Forge Energy. configure sizes the source
 * from the consumer's demand and the measured voltage, and settle pushes the converted energy into
 * the host's input storage once per tick. Readings come only from a network that has converged,
 * and NaN or infinite values fall back to zero. build must run first, because configure and
 * disable do nothing while source is null.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.power.ElectricalConsumer;

import net.neoforged.neoforge.energy.IEnergyStorage;

import org.patryk3211.powergrid.electricity.base.IElectricEntity;
import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;

final class PowerGridConsumerCircuit {
    private PowerGridLimitedSource source;
    /**
     * The starting value lets the first settle go ahead, because no real tick has this value.
     */
    private long settledTick = Long.MIN_VALUE;
    private double demand;
    /**
     * Holds the part of a Forge Energy unit that could not be delivered as an int, so small flows
     * still add up across ticks.
     */
    private double fraction;

    void build(IElectricEntity.CircuitBuilder builder) {
        builder.setTerminalCount(2);
        source = new PowerGridLimitedSource(builder.terminalNode(0), builder.terminalNode(1));
        builder.add(source);
    }

    double volts() {
        if (source == null || source.getNetwork() == null || !source.isConverged()) return 0;
        double voltage = source.getPositive().getVoltage() - source.getNegative().getVoltage();
        return Double.isFinite(voltage) ? voltage : 0;
    }

    double amps() {
        if (source == null || source.getNetwork() == null || !source.isConverged()) return 0;
        double amps = source.getCurrent();
        return Double.isFinite(amps) ? amps : 0;
    }

    double watts() {
        return Math.max(0, volts() * amps());
    }

    /**
     * The magnitude is used, so polarity does not matter, and a 5% band is allowed: a required 120
     * V accepts 114 to 126 V.
     */
    static boolean acceptsVoltage(double actual, double required) {
        return Double.isFinite(actual)
                && Double.isFinite(required)
                && required > 0
                && Math.abs(actual) >= required * 0.95
                && Math.abs(actual) <= required * 1.05;
    }

    void settle(ElectricalConsumer host, long tick, boolean connected) {
        // Several connectors or calls in one tick must not deliver energy twice.
        if (settledTick == tick) return;
        settledTick = tick;
        IEnergyStorage input = host.electricalInput();
        double ratio = IFEBridgeHandler.wattToFE();
        if (!connected
                || host.demandWatts() <= 0
                || !input.canReceive()
                || !acceptsVoltage(volts(), host.requiredVoltage())
                || !Double.isFinite(ratio)
                || ratio <= 0) {
            fraction = 0;
            return;
        }

        // With demand 100 W, 120 W measured, a ratio of 2 and 0.4 carried over, available is
        // 200.4, whole is 200, and 0.4 is carried forward only if all 200 were accepted.
        double available = Math.min(demand, watts()) * ratio + fraction;
        int whole = (int) Math.min(Integer.MAX_VALUE, Math.floor(available));
        int accepted = input.receiveEnergy(whole, false);
        fraction = accepted == whole ? available - whole : 0;
    }

    void configure(ElectricalConsumer host, double watts, double safeAmps) {
        if (source == null) return;
        demand = Double.isFinite(watts) ? Math.max(0, watts) : 0;
        double voltage = host.requiredVoltage();
        if (demand <= 0
                || !host.electricalInput().canReceive()
                || host.electricalInput().receiveEnergy(1, true) == 0
                || !acceptsVoltage(volts(), voltage)) {
            disable();
            return;
        }
        double measured = Math.abs(volts());
        // V²/P is the resistance that draws the demand at the measured voltage, so 120 V and 240 W
        // give 60. The current cap assumes the lowest accepted voltage: 240 W at 120 V required
        // gives about 2.1 A.
        source.configure(0, Math.clamp(measured * measured / demand, 1e-6, 1e12), Math.min(safeAmps, demand / (voltage * 0.95)), true, false);
    }

    void disable() {
        if (source != null) source.configure(0, 1e12, 0, false, false);
    }
}
