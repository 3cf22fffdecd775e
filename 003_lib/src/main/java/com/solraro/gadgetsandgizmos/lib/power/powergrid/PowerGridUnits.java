/*
 * Reports whether the powergrid mod is loaded and gives its FE-per-watt factor. The factor is NaN
 * when the mod is absent, so callers must check the result.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;

import org.patryk3211.powergrid.electricity.febridge.IFEBridgeHandler;

public final class PowerGridUnits {
    private PowerGridUnits() {}

    public static boolean available() {
        return MixinCompatibility.isModLoaded("powergrid");
    }

    public static double fePerWatt() {
        return available() ? IFEBridgeHandler.wattToFE() : Double.NaN;
    }
}
