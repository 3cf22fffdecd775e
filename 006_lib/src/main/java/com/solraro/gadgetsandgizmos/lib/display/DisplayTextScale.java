/*
 * Clamps a user text scale, decides which frames accept it, and turns it into a canvas size and a
 * line layout for drawing text.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import net.minecraft.nbt.CompoundTag;

public final class DisplayTextScale {
    public static final String KEY = "LinkedTextScale";
    public static final double DEFAULT = 1.0;
    public static final double MINIMUM = 0.25;
    public static final double MAXIMUM = 4.0;
    public static final double STEP = 0.25;

    private DisplayTextScale() {}

    public static double normalize(double value) {
        // NaN or infinite values fall back to 1.0; others clamp to 0.25..4.0, so 7 becomes 4.
        return Double.isFinite(value) ? Math.max(MINIMUM, Math.min(MAXIMUM, value)) : DEFAULT;
    }

    public static double read(CompoundTag frame) {
        // Any numeric tag type is accepted, so an int 2 reads as 2.0; a null frame or missing key
        // gives the default.
        return frame == null || !frame.contains(KEY, net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)
                ? DEFAULT
                : normalize(frame.getDouble(KEY));
    }

    public static boolean supportsFrame(CompoundTag frame) {
        // Frames carrying a ContentNode string are never scaled; external frames qualify only when
        // their format is text or crn.
        if (frame == null || frame.contains("ContentNode", net.minecraft.nbt.Tag.TAG_STRING)) return false;
        String state = frame.getString("State");
        if ("display_link".equals(state) || "crn".equals(state)) return true;
        if (!"external".equals(state)) return false;
        String format = frame.getCompound("External").getString("Format");
        return "text".equals(format) || "crn".equals(format);
    }

    public static int canvasSize(int normalSize, double scale) {
        // A larger scale shrinks the canvas: normal size 128 at scale 2 gives 64, at 0.25 gives
        // 512, and the result is never below 1.
        return Math.max(1, (int) Math.floor(Math.max(1, normalSize) / normalize(scale)));
    }

    public static Layout layout(int width, int height, int maximumLineUnits, int lines,
                                int lineHeight, double scale) {
        int glyphHeight = Math.max(1, lineHeight);
        double glyphWidth = Math.max(1, width - 12.0);
        double padding = Math.min(5.0, Math.max(0.0, (height - 1.0) * 0.5));
        double availableHeight = Math.max(1.0, height - padding * 2.0);
        // Fits the longest line to the width minus 12 and all lines to the padded height, then
        // caps that fit to 0.25..6.
        double fittedScale = Math.max(0.25, Math.min(6.0, Math.min(glyphWidth / Math.max(1, maximumLineUnits),
                availableHeight / (Math.max(1, lines) * (glyphHeight + 2.0)))));
        // The user scale multiplies the fit but is capped so that at least one line still fits the
        // available height.
        double effectiveScale = Math.min(fittedScale * normalize(scale), availableHeight / (glyphHeight + 2.0));
        double lineHeightPx = (glyphHeight + 2.0) * effectiveScale;
        // Extra lines are cut: 100 px available with 12 px lines gives floor 8 visible, and never
        // fewer than one unless lines is zero.
        int visibleLines = Math.min(Math.max(0, lines), Math.max(1,
                (int) Math.floor(availableHeight / lineHeightPx)));
        double top = Math.max(0.0, (height - visibleLines * lineHeightPx) * 0.5);
        return new Layout(effectiveScale, lineHeightPx, top,
                Math.max(1, (int) Math.floor(glyphWidth / effectiveScale)), visibleLines);
    }

    public record Layout(double scale, double lineHeight, double top,
                         int maximumLineWidth, int visibleLines) {}
}
