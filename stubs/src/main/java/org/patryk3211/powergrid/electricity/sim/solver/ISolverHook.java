// Stand-in for PowerGrid: an element told before the solver runs, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.solver;

public interface ISolverHook {
    void preSolve();
}
