/*
 * Converts values between the redstone range 0 to 15 and a 0 to 1 scalar according to the value's
 * kind. fromId falls back to REDSTONE for any unknown id.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.List;

public enum SignalValueType {
    REDSTONE("redstone"),
    SCALAR("scalar");

    private final String id;

    SignalValueType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static List<String> optionIds() {
        return List.of(REDSTONE.id, SCALAR.id);
    }

    public static SignalValueType fromId(String id) {
        return SCALAR.id.equals(id) ? SCALAR : REDSTONE;
    }

    /**
     * A SCALAR 0.5 scales to 7.5 and rounds to 8, a REDSTONE 20 clamps to 15, and NaN gives 0.
     */
    public int toRedstoneStrength(double val) {
        if (Double.isNaN(val)) return 0;
        double strength = this == SCALAR ? val * 15D : val;
        return (int) Math.round(Math.max(0D, Math.min(15D, strength)));
    }

    public double toNormalizedRedstone(double val) {
        return toRedstoneStrength(val) / 15D;
    }

    /**
     * REDSTONE values are rounded to a whole strength first, so 7.4 becomes 7/15.
     */
    public double toScalar(double val) {
        if (this == REDSTONE) return toNormalizedRedstone(val);
        if (Double.isNaN(val)) return 0D;
        return Math.max(0D, Math.min(1D, val));
    }
}
