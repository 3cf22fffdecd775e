/*
 * Suggests a vehicle category from the presence of wheels and lifting surfaces, and checks
 * category strings against fixed names plus ids from ScmControlModeRegistry.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

/** Suggests and validates vehicle category selections. */
public final class ScmVehicleClassifier {
    private ScmVehicleClassifier() {}

    /**
     * Lifting surfaces outrank wheels, so a vehicle with both is suggested as a plane.
     */
    public static String suggest(boolean wheels, boolean liftingSurfaces) {
        if (liftingSurfaces) return "plane";
        if (wheels) return "car";
        return "airship";
    }

    public static boolean isSelection(String selection) {
        return "auto".equals(selection) || "airship".equals(selection) || "car".equals(selection)
                || "plane".equals(selection) || "ik".equals(selection)
                || com.solraro.gadgetsandgizmos.lib.scm.ScmControlModeRegistry.serializedIds().contains(selection);
    }

    /**
     * Unlike isSelection, only auto and registry ids count, so a fixed name such as car passes
     * only when it is registered.
     */
    public static boolean isAvailableSelection(String selection) { return "auto".equals(selection) || com.solraro.gadgetsandgizmos.lib.scm.ScmControlModeRegistry.serializedIds().contains(selection); }

    public static String suggestAvailable(boolean wheels, boolean liftingSurfaces) {
        String suggestion = suggest(wheels, liftingSurfaces);
        // Falls back to airship even when airship itself is not registered.
        return isAvailableSelection(suggestion) ? suggestion : "airship";
    }
}
