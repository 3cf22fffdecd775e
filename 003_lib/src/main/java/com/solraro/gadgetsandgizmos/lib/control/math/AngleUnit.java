/*
 * Four angle units, each converting to and from radians. Its trigonometric helpers take angles and
 * return angles in that unit. Ids are the lowercase constant names, and fromId maps ids back to
 * constants.
 */
package com.solraro.gadgetsandgizmos.lib.control.math;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Angle units with conversions to and from radians.
 */
public enum AngleUnit {
    RADIANS,
    DEGREES,
    TURNS,
    GRADIANS;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static List<String> optionIds() {
        return Arrays.stream(values()).map(AngleUnit::id).toList();
    }

    public static AngleUnit fromId(String id) {
        // Input is trimmed and lowercased, so " Degrees " gives DEGREES. Null, blank or unknown
        // ids fall back to RADIANS.
        return switch (id == null ? "" : id.strip().toLowerCase(Locale.ROOT)) {
            case "degrees" -> DEGREES;
            case "turns" -> TURNS;
            case "gradians" -> GRADIANS;
            default -> RADIANS;
        };
    }

    public double toRadians(double angle) {
        return switch (this) {
            case RADIANS -> angle;
            case DEGREES -> Math.toRadians(angle);
            case TURNS -> angle * (2.0 * Math.PI);
            // Example: 100 gradians times this factor is about 1.5708 radians, a quarter turn.
            case GRADIANS -> angle * 0.015707963267948967;
        };
    }

    public double fromRadians(double angle) {
        return switch (this) {
            case RADIANS -> angle;
            case DEGREES -> Math.toDegrees(angle);
            case TURNS -> angle / (2.0 * Math.PI);
            // The reverse factor: about 1.5708 radians gives about 100 gradians.
            case GRADIANS -> angle * 63.66197723675813;
        };
    }

    public double sin(double angle) { return Math.sin(toRadians(angle)); }
    public double cos(double angle) { return Math.cos(toRadians(angle)); }
    public double tan(double angle) { return Math.tan(toRadians(angle)); }
    /**
     * Inverse functions take a plain ratio and return an angle in this unit, so DEGREES.asin(1) is
     * 90. Math.asin and Math.acos return NaN outside -1 to 1.
     */
    public double asin(double value) { return fromRadians(Math.asin(value)); }
    public double acos(double value) { return fromRadians(Math.acos(value)); }
    public double atan(double value) { return fromRadians(Math.atan(value)); }
    public double atan2(double y, double x) { return fromRadians(Math.atan2(y, x)); }
}
