// Stand-in for PowerGrid: one end of a wire, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.wire;

public interface IWireEndpoint {
}
