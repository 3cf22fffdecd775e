// Stand-in for PowerGrid: adds entries to a circuit solve's residual vector, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.solver;

public interface IResidualAdder {
    void add(int index, double value);
}
