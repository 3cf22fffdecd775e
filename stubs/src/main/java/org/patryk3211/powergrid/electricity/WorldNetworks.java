// Stand-in for PowerGrid: the wire networks of one level, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.patryk3211.powergrid.electricity.sim.special.TransmissionLinePart;
import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

public class WorldNetworks {
    private final Map<IWireEndpoint, List<TransmissionLinePart>> wires = new LinkedHashMap<>();

    /** Adds a span to both of its endpoints (the stand-in's way of placing a wire). */
    public void add(TransmissionLinePart part) {
        wires.computeIfAbsent(part.getEndpoint1(), ignored -> new ArrayList<>()).add(part);
        wires.computeIfAbsent(part.getEndpoint2(), ignored -> new ArrayList<>()).add(part);
    }

    /** The spans meeting at an endpoint, or null when none does. */
    public List<TransmissionLinePart> findConnectedWires(IWireEndpoint endpoint) {
        return wires.get(endpoint);
    }
}
