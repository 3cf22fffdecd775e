// Stand-in for PowerGrid: one span of a transmission line between two wire endpoints, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.special;

import org.patryk3211.powergrid.electricity.wire.IWireEndpoint;

public class TransmissionLinePart {
    /** What the span belongs to (a wire in the world), or null. */
    public Owner owner;
    private final IWireEndpoint endpoint1;
    private final IWireEndpoint endpoint2;
    private double current;

    public TransmissionLinePart(Owner owner, IWireEndpoint endpoint1, IWireEndpoint endpoint2) {
        this.owner = owner;
        this.endpoint1 = endpoint1;
        this.endpoint2 = endpoint2;
    }

    public IWireEndpoint getEndpoint1() {
        return endpoint1;
    }

    public IWireEndpoint getEndpoint2() {
        return endpoint2;
    }

    /** The current the last solve put through the span (the stand-in's caller sets it). */
    public double current() {
        return current;
    }

    /** The wire a span belongs to. */
    public interface Owner {
        boolean isRemoved();

        WireEntry getWireEntry();
    }

    /** The kind of wire, with the largest current it is rated for. */
    public record WireEntry(double maximumCurrent) {
    }
}
