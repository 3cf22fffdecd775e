/*
 * Reads and toggles an optional overlay's enabled flag through reflection, resolving the config
 * field and the screen recalculation method once, on first use. When the mod is absent or the
 * lookup fails, both stay null. In that case visible() returns null and the other methods do
 * nothing, so callers can treat null as unknown.
 */
package com.solraro.gadgetsandgizmos.lib.compat.emi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/** Optional EMI overlay visibility control, resolved by reflection. */
public final class EmiOverlayVisibility {
    private static Field enabled;
    private static Method recalculate;
    private static boolean initialized;

    private EmiOverlayVisibility() { }

    public static Boolean visible() {
        initialize();
        if (enabled == null) return null;
        try {
            return enabled.getBoolean(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static void visible(boolean visible) {
        initialize();
        if (enabled == null) return;
        try {
            // Setting the flag to its current value is skipped, so recalculation runs only on an
            // actual change.
            if (enabled.getBoolean(null) == visible) return;
            enabled.setBoolean(null, visible);
            recalculate();
        } catch (ReflectiveOperationException ignored) { }
    }

    public static void recalculate() {
        initialize();
        if (recalculate == null) return;
        try {
            recalculate.invoke(null);
        } catch (ReflectiveOperationException ignored) { }
    }

    private static void initialize() {
        if (initialized) return;
        // The class is marked initialized before the lookup, so a failed resolution is not retried
        // on later calls.
        initialized = true;
        if (!ModList.get().isLoaded("emi")) return;
        try {
            enabled = Class.forName("dev.emi.emi.config.EmiConfig").getField("enabled");
            recalculate = Class.forName("dev.emi.emi.screen.EmiScreenManager").getMethod("forceRecalculate");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            enabled = null;
            recalculate = null;
        }
    }
}
