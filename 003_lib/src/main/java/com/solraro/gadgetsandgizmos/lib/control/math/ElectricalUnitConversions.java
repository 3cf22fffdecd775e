/*
 * Converts electrical quantities between units. Each unit id is classified into one of four
 * dimensions, defined by exponents of voltage and duration. FE ids get factors from a given
 * FE-to-watt rate, and every other id takes its factor from UnitConversions, which must list it
 * under POWER. When dimensions differ, convert multiplies or divides by the given volts and
 * seconds once per exponent step. Bad input throws IllegalArgumentException.
 */
package com.solraro.gadgetsandgizmos.lib.control.math;

/**
 * Conversions between Forge Energy and electrical units.
 */
public final class ElectricalUnitConversions {
    private ElectricalUnitConversions() {
    }

    /**
     * The exponents count steps relative to energy: power is energy over duration, current is
     * power over voltage, and charge is energy over voltage.
     */
    public enum Dimension {
        ENERGY(0, 0),
        POWER(0, 1),
        CURRENT(1, 1),
        CHARGE(1, 0);

        private final int voltage;
        private final int duration;

        Dimension(int voltage, int duration) {
            this.voltage = voltage;
            this.duration = duration;
        }

        public int voltageExponent() { return voltage; }
        public int durationExponent() { return duration; }
    }

    /**
     * Unknown ids throw; a null id makes the string switch throw NullPointerException.
     */
    public static Dimension dimension(String unit) {
        return switch (unit) {
            case "fe", "joules", "kilojoules", "megajoules",
                    "watt_hours", "milliwatt_hours", "kilowatt_hours", "megawatt_hours" -> Dimension.ENERGY;
            case "fe_per_tick", "fe_per_second", "watts", "milliwatts",
                    "kilowatts", "megawatts" -> Dimension.POWER;
            case "amps", "milliamps", "microamps", "kiloamps" -> Dimension.CURRENT;
            case "amp_hours", "milliamp_hours", "microamp_hours", "coulombs" -> Dimension.CHARGE;
            default -> throw new IllegalArgumentException("Unknown electrical unit: " + unit);
        };
    }

    public static double factor(String id, double feWatt) {
        // Called only to reject unknown ids before any factor is computed.
        dimension(id);
        if (id.equals("fe") || id.startsWith("fe_per_")) {
            positive(feWatt);
            // fe_per_tick uses 1/feWatt, while fe and fe_per_second also divide by 20. Example:
            // with feWatt 2.5, fe_per_tick is 0.4 and both others are 0.02.
            return 1.0 / (feWatt * (id.equals("fe_per_tick") ? 1.0 : 20.0));
        }
        var unit = UnitConversions.unit(id);
        if (unit.category() != UnitConversions.Category.POWER) {
            throw new IllegalArgumentException("An electrical unit is required");
        }
        return unit.factor();
    }

    /**
     * Converts between electrical units, bridging differing dimensions with the given positive
     * voltage and duration.
     */
    public static double convert(double value, String from, String to, double feWatt, double volts, double seconds) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("A finite value is required");
        var fromDimension = dimension(from);
        var toDimension = dimension(to);
        // Identical ids return the value without checking feWatt, volts or seconds, but both ids
        // are still validated first.
        if (from.equals(to)) {
            return value;
        }
        // Example: 10 fe_per_tick to fe_per_second with feWatt 2.5 gives 0.4 / 0.02 = 20, so the
        // result is 200, and no voltage or duration scaling applies.
        var factor = factor(from, feWatt) / factor(to, feWatt);
        var voltage = fromDimension.voltage - toDimension.voltage;
        var duration = fromDimension.duration - toDimension.duration;
        // Scale by volts and seconds for each exponent the two dimensions differ in.
        if (voltage != 0) { positive(volts); factor *= voltage > 0 ? volts : 1.0 / volts; }
        if (duration != 0) { positive(seconds); factor *= duration > 0 ? seconds : 1.0 / seconds; }
        var result = value * factor;
        // Huge values or very small volts or seconds can overflow to infinity, and that result is
        // rejected.
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Converted value is not finite");
        return result;
    }

    private static void positive(double value) {
        // Rejects NaN, infinities, zero and negatives. Only the rate, volts or seconds a
        // conversion actually uses is checked.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException("Positive finite electrical context is required");
        }
    }
}
