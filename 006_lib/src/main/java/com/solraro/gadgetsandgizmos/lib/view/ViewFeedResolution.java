package com.solraro.gadgetsandgizmos.lib.view;

/** Scales a display size so its longest edge matches the requested feed resolution. */
public final class ViewFeedResolution {

    private ViewFeedResolution() {}

    public static Size fit(int displayWidth, int displayHeight, int longestEdge) {
        int width = Math.max(1, displayWidth);
        int height = Math.max(1, displayHeight);
        // The longest edge is clamped to 64..2048, and each output edge is at least 16. For
        // example, 1920x1080 at 512 gives a scale of 0.2667 and a size of 512x288.
        int longest = Math.clamp(longestEdge, 64, 2048);
        double scale = (double) longest / Math.max(width, height);
        return new Size(Math.max(16, (int) Math.round(width * scale)),
                Math.max(16, (int) Math.round(height * scale)));
    }

    public record Size(int width, int height) {}
}
