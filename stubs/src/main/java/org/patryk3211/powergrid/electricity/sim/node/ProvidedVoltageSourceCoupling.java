// Stand-in for PowerGrid: a voltage source whose voltage and resistance are read from providers, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity.sim.node;

import java.util.function.DoubleSupplier;

public class ProvidedVoltageSourceCoupling extends VoltageSourceCoupling {
    private DoubleSupplier voltageProvider = () -> 0;
    private DoubleSupplier resistanceProvider;

    public ProvidedVoltageSourceCoupling(IElectricNode positive, IElectricNode negative, float resistance) {
        super(positive, negative, resistance);
        resistanceProvider = () -> resistance;
    }

    public void setVoltageProvider(DoubleSupplier provider) {
        this.voltageProvider = provider;
    }

    public void setResistanceProvider(DoubleSupplier provider) {
        this.resistanceProvider = provider;
    }

    @Override
    public double getVoltage() {
        return voltageProvider.getAsDouble();
    }

    @Override
    public float getResistance() {
        return (float) resistanceProvider.getAsDouble();
    }
}
