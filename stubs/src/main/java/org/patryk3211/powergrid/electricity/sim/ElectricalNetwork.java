// Stand-in for PowerGrid: a solved circuit network (the stand-in only records matrix changes made to it), written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElectricalNetwork {
    private final Map<Long, Double> changes = new LinkedHashMap<>();

    /** Adds delta to the conductance matrix entry at row and column. */
    public void alterConductanceMatrix(int row, int column, double delta) {
        changes.merge((long) row << 32 | (column & 0xffffffffL), delta, Double::sum);
    }
}
