/*
 * Chooses a default control mode, recognises wheel and track block paths, and checks mode names
 * against fixed names and the registered mode ids.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

public final class ScmVehicleClassifier {
    private ScmVehicleClassifier() {}

    /**
     * A lifting surface outranks ground contact; with neither, the craft is treated as an airship.
     */
    public static String suggest(boolean hasGroundContact, boolean hasSplineLiftingSurface) { return hasSplineLiftingSurface ? "plane" : hasGroundContact ? "car" : "airship"; }

    public static boolean isGroundRunningGear(String blockPath) {
        if (blockPath == null) return false;
        return switch (blockPath) {
            case "wheel", "small_wheel", "medium_wheel", "large_wheel", "wheel_mount" -> true;
            // Also matches any wheel-mount variant and any path containing track_sprocket; null is
            // not gear.
            default -> blockPath.endsWith("_wheel_mount") || blockPath.contains("track_sprocket");
        };
    }

    public static boolean isSelection(String selection) { return "auto".equals(selection) || "airship".equals(selection) || "car".equals(selection) || "plane".equals(selection) || "ik".equals(selection) || ScmControlModeRegistry.serializedIds().contains(selection); }
    /**
     * Unlike isSelection, only auto and registered ids pass here.
     */
    public static boolean isAvailableSelection(String selection) { return "auto".equals(selection) || ScmControlModeRegistry.serializedIds().contains(selection); }
    public static String suggestAvailable(boolean hasGroundContact, boolean hasSplineLiftingSurface) { String suggestion = suggest(hasGroundContact, hasSplineLiftingSurface); return isAvailableSelection(suggestion) ? suggestion : "airship"; }
}
