// Stand-in for PowerGrid: adds entries to a circuit's admittance (conductance) matrix, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.solver;

public interface IAdmittanceAdder {
    void add(int row, int column, double value);
}
