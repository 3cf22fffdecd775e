// Stand-in for PowerGrid: a node of the simulated circuit, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.node;

public interface IElectricNode {
    double getVoltage();

    /** The node's row in the network's matrix (-1 before the network numbers it). */
    default int getIndex() {
        return -1;
    }
}
