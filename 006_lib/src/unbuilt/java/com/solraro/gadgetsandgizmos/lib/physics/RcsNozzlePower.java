/*
 * Computes available nozzle thrust. Self power gives full thrust, and a connected pressure tank
 * gives full thrust or none depending on whether it is supplied. Otherwise thrust scales linearly
 * with shaft speed, reaching full at fullPowerRpm.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

public final class RcsNozzlePower {
    private RcsNozzlePower() {}

    public static double fromShaft(double rpm, double fullThrust, double fullPowerRpm) {
        if (!Double.isFinite(rpm) || !Double.isFinite(fullThrust) || fullThrust <= 0.0 ||
                !Double.isFinite(fullPowerRpm) || fullPowerRpm <= 0.0) return 0.0;
        // Spin direction is ignored; e.g. rpm -64 with fullPowerRpm 128 gives half thrust, and 256
        // is capped at full.
        return fullThrust * Math.min(1.0, Math.abs(rpm) / fullPowerRpm);
    }

    public static double available(boolean selfPowered, boolean pressureTankConnected, boolean pressureTankSupplied,
            double rpm, double fullThrust, double fullPowerRpm) {
        if (!Double.isFinite(fullThrust) || fullThrust <= 0.0) return 0.0;
        if (selfPowered) return fullThrust;
        if (pressureTankConnected) return pressureTankSupplied ? fullThrust : 0.0;
        return fromShaft(rpm, fullThrust, fullPowerRpm);
    }
}
