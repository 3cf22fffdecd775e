// Stand-in for PowerGrid: the FE inverter and its energy buffer size, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.febridge;

public class FEInverterBlockEntity {
    /** FE an inverter buffers (the stand-in's configured size). */
    public static long bufferSize = 10_000;

    public static long energyBufferSize() {
        return bufferSize;
    }
}
