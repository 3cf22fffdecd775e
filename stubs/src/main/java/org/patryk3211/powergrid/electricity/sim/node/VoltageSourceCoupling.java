// Stand-in for PowerGrid: a voltage source with an inner resistance between two circuit nodes, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.node;

public class VoltageSourceCoupling {
    private final IElectricNode positive;
    private final IElectricNode negative;
    private double voltage;
    private float resistance;
    protected double current;
    protected org.patryk3211.powergrid.electricity.sim.ElectricalNetwork network;
    private int index = -1;
    protected boolean converged;

    public VoltageSourceCoupling(IElectricNode positive, IElectricNode negative, float resistance) {
        this.positive = positive;
        this.negative = negative;
        this.resistance = resistance;
    }

    public IElectricNode getPositive() {
        return positive;
    }

    public IElectricNode getNegative() {
        return negative;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public double getVoltage() {
        return voltage;
    }

    public void setResistance(float resistance) {
        this.resistance = resistance;
    }

    public float getResistance() {
        return resistance;
    }

    /** The current through the source (the stand-in does not solve circuits: what was last set). */
    public double getCurrent() {
        return current;
    }

    /** The network the source is part of, or null before it joins one. */
    public org.patryk3211.powergrid.electricity.sim.ElectricalNetwork getNetwork() {
        return network;
    }

    /** The source's branch row in the network's matrix (-1 before the network numbers it). */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Writes the source's matrix entries (the stand-in's plain source writes none). */
    public void couple(org.patryk3211.powergrid.electricity.sim.solver.IAdmittanceAdder matrix) {
    }

    public void addResidual(org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder residual) {
    }

    public void addStaticResidual(org.patryk3211.powergrid.electricity.sim.solver.IResidualAdder residual) {
    }

    /** Whether the network's solver converged on its last run. */
    public boolean isConverged() {
        return converged;
    }

    /** What the network's solver found for this source (the stand-in has no solver; its caller plays it). */
    public void solved(Object network, boolean converged, double current) {
        // Any network object the caller hands in stands for a network; the stand-in wraps it.
        this.network = network == null ? null : network instanceof org.patryk3211.powergrid.electricity.sim.ElectricalNetwork typed
                ? typed : new org.patryk3211.powergrid.electricity.sim.ElectricalNetwork();
        this.converged = converged;
        this.current = current;
    }
}
