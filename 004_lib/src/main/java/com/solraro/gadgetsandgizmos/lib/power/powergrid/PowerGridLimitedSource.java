/*
 * A voltage source coupling whose branch row switches, on each solver iteration, between a source
 * with series resistance and a fixed current. configure publishes new settings at any time,
 * preSolve copies them into active for the whole solve, and startIteration picks the mode from the
 * terminal voltage, the requested current and the last current. It then changes the network matrix
 * by the difference from the old entries. couple writes the current entries and addResidual adds
 * the matching residual.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import org.patryk3211.powergrid.electricity.sim.node.IElectricNode;
import org.patryk3211.powergrid.electricity.sim.node.VoltageSourceCoupling;
import org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder;
import org.patryk3211.powergrid.electricity.sim.solver.IOuterHook;
import org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder;
import org.patryk3211.powergrid.electricity.sim.solver.ISolverHook;

/** Voltage source with series resistance whose current saturates at a configured limit. */
final class PowerGridLimitedSource extends VoltageSourceCoupling implements IOuterHook, ISolverHook {
    private record Settings(double volts, double resistance, double amps, boolean input, boolean output) {
    }

    /**
     * configure replaces the whole record, and preSolve copies it into active so the values do not
     * change between iterations of one solve.
     */
    private volatile Settings settings = new Settings(0, 1000, 0, false, false);
    private Settings active = settings;
    /**
     * coefficient and diagonal record what the branch row holds in the matrix; they start in
     * resistive mode with 1000 ohms, matching the initial settings.
     */
    private double coefficient = 1;
    private double diagonal = -1000;
    private double residual;
    private int mode;

    PowerGridLimitedSource(IElectricNode positive, IElectricNode negative) {
        super(positive, negative, 1000);
    }

    void configure(double volts, double resistance, double amps, boolean input, boolean output) {
        settings = new Settings(volts, resistance, amps, input, output);
    }

    @Override
    public void preSolve() {
        active = settings;
        super.setVoltage(active.volts);
    }

    @Override
    public void addStaticResidual(IResidualAdder res) {
    }

    @Override
    public void addResidual(IResidualAdder res) {
        res.add(getIndex(), residual);
    }

    @Override
    public void couple(IAdmittanceAdder matrix) {
        // The terminal rows get +1 and -1 on the branch current, and the branch row holds
        // coefficient on both terminal voltages and diagonal on its own current; resistive mode is
        // (1, -R) and saturated mode is (0, -1).
        int idx = getIndex();
        int positive = getPositive().getIndex();
        int negative = getNegative().getIndex();
        matrix.add(positive, idx, 1);
        matrix.add(negative, idx, -1);
        matrix.add(idx, positive, coefficient);
        matrix.add(idx, negative, -coefficient);
        matrix.add(idx, idx, diagonal);
    }

    @Override
    public void startIteration(int iteration) {
        double volts = getPositive().getVoltage() - getNegative().getVoltage();
        // Current the resistive path would carry: 12 V across the terminals with a 10 V source and
        // 2 ohms requests 1 A.
        double requested = (volts - active.volts) / active.resistance;
        double positive = active.amps;
        double negative = -active.amps;
        // With both terminals at the same voltage, the sign of the source voltage decides the
        // direction.
        double direction = volts == 0 ? active.volts : volts;
        // Without input, current in the voltage's direction is cut; without output, current
        // against it is cut. For example, with direction 5, input off and output on, the positive
        // limit becomes 0 and the negative limit stays at -amps.
        if (!active.input) {
            if (direction >= 0)
                positive = 0;
            if (direction <= 0)
                negative = 0;
        }
        if (!active.output) {
            if (direction > 0)
                negative = 0;
            if (direction < 0)
                positive = 0;
        }
        // Saturation ends once the requested current moves back inside the limit that caused it.
        if (mode > 0 && requested < positive || mode < 0 && requested > negative)
            mode = 0;
        if (mode == 0) {
            // Saturation starts only when both the last solved current and the requested current
            // pass a limit.
            if (getCurrent() > positive && requested > positive)
                mode = 1;
            if (getCurrent() < negative && requested < negative)
                mode = -1;
        }

        double limited = mode > 0 ? positive : negative;
        boolean saturated = mode != 0;
        double nextCoefficient = saturated ? 0 : 1;
        double nextDiagonal = saturated ? -1 : -active.resistance;
        // The network already holds the old entries, so only the difference is applied; with no
        // network only the fields change, and couple writes them later.
        if (getNetwork() != null) {
            getNetwork().alterConductanceMatrix(getIndex(), getPositive().getIndex(),
                nextCoefficient - coefficient);
            getNetwork().alterConductanceMatrix(getIndex(), getNegative().getIndex(),
                coefficient - nextCoefficient);
            getNetwork().alterConductanceMatrix(getIndex(), getIndex(), nextDiagonal - diagonal);
        }
        coefficient = nextCoefficient;
        diagonal = nextDiagonal;
        // When saturated, the residual pins the branch current to the limit; otherwise it carries
        // the source voltage.
        residual = saturated ? limited : -active.volts;
    }
}
