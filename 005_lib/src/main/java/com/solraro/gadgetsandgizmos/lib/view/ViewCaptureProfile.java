/*
 * The compact constructor clamps refresh rate to 1..60 and resolution to 64..2048, so a resolution
 * of 4096 becomes 2048.
 */
package com.solraro.gadgetsandgizmos.lib.view;

/** Clamped ceilings for capture refresh rate and resolution. */
public record ViewCaptureProfile(int maximumRefreshRate, int maximumResolution) {
    public static final ViewCaptureProfile DEFAULT = new ViewCaptureProfile(60, 2048);

    public ViewCaptureProfile {
        maximumRefreshRate = Math.clamp(maximumRefreshRate, 1, 60);
        maximumResolution = Math.clamp(maximumResolution, 64, 2048);
    }
}
