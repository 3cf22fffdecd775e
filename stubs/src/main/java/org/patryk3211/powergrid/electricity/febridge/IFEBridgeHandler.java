// Stand-in for PowerGrid: the FE bridge and its configured conversion ratios, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.febridge;

public interface IFEBridgeHandler {
    /** The FE held in the bridge's buffer (none in a handler that buffers nothing). */
    default int getAmount() {
        return 0;
    }

    default void setAmount(int amount) {
    }

    /** FE per watt-tick of the bridge (the stand-in's configured ratio). */
    static double wattToFE() {
        return Ratios.wattToFE;
    }

    /** FE per volt of the bridge (the stand-in's configured ratio). */
    static double voltToFE() {
        return Ratios.voltToFE;
    }

    /** The stand-in's configuration of the two ratios. */
    final class Ratios {
        public static double wattToFE = 1.0;
        public static double voltToFE = 1.0;

        private Ratios() {
        }
    }
}
