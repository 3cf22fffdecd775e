// Stand-in for PowerGrid: the internal wire an FE converter links into the circuit, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim;

public class ElectricWire {
    private final float resistance;

    public ElectricWire(float resistance) {
        this.resistance = resistance;
    }

    public float getResistance() {
        return resistance;
    }
}
