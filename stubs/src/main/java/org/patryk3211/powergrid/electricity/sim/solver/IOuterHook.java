// Stand-in for PowerGrid: an element told when the solver starts an outer iteration, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.solver;

public interface IOuterHook {
    void startIteration(int iteration);
}
