/*
 * Compile-time constant switches; with the values shown, both the gyro redstone bridge and the
 * virtual orientation source are off.
 */
package com.solraro.gadgetsandgizmos.registry;

public final class CTFeatureFlags {
    private static final boolean TEMP_DISABLE_ORIENTATION_BRIDGE_AND_SOURCE = true;

    public static final boolean ENABLE_GYRO_REDSTONE_BRIDGE =
            false;
    /**
     * Inverted from the private toggle, so this stays false while that toggle is true.
     */
    public static final boolean ENABLE_VIRTUAL_ORIENTATION_SOURCE =
            !TEMP_DISABLE_ORIENTATION_BRIDGE_AND_SOURCE;

    private CTFeatureFlags() {}
}
