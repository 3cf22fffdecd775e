/*
 * Keeps a table of measurement units, grouped by category, and converts values between units of
 * the same category. Each unit stores a factor that says how large one of it is in a common base
 * for its category. For example, minutes are 60 when seconds are 1. Most conversions scale the
 * value by the ratio of the two factors. POWER conversions are passed to ElectricalUnitConversions
 * instead. Display labels for both units and categories are built from their underscore ids by
 * label.
 */
package com.solraro.gadgetsandgizmos.lib.control.math;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class UnitConversions {

    /**
     * Derives two table entries: ticks get 1/20 = 0.05 seconds each, and blocks_per_tick gets 1 *
     * 20 = 20 m/s.
     */
    public static final double TICKS_PER_SECOND = 20;
    /**
     * A block counts as exactly one meter, so blocks and meters, and blocks/s and m/s, convert
     * 1:1.
     */
    public static final double METERS_PER_BLOCK = 1.0;
    public static final double LITERS_PER_BUCKET = 1.0;
    /**
     * Used to derive the millibucket factor: 1 / 1000 = 0.001 liters.
     */
    public static final double MILLIBUCKETS_PER_BUCKET = 1_000.0;
    /**
     * Gallon sizes in liters. They serve as the FLUID_VOLUME factors, where liters are 1.
     */
    private static final double LITERS_PER_US_GALLON = 3.785411784;
    private static final double LITERS_PER_IMPERIAL_GALLON = 4.54609;

    /**
     * Units only convert within one category; convert rejects any pair whose categories differ.
     */
    public enum Category {
        TIME,
        DISTANCE,
        SPEED,
        WEIGHT,
        FLUID_VOLUME,
        POWER;

        /**
         * Lower-cased constant name, e.g. FLUID_VOLUME gives "fluid_volume", which label() then
         * renders as "Fluid Volume".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String label() {
            return UnitConversions.label(id());
        }

        /**
         * Ids in enum declaration order.
         */
        public static List<String> optionIds() {
            return Arrays.stream(values()).map(Category::id).toList();
        }

        /**
         * Reverse of id(): needs an exact, case-sensitive match. An unknown or null id throws
         * IllegalArgumentException.
         */
        public static Category fromId(String id) {
            return Arrays.stream(values())
                    .filter(category -> category.id().equals(id))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown unit category: " + id));
        }
    }

    /**
     * One table entry. factor is the size of one of this unit in its category's base, e.g.
     * kilometers 1000 where meters are 1.
     */
    public record Unit(String id, String symbol, Category category, double factor) {
        public Unit {
            // A blank id or a zero, negative, NaN or infinite factor is rejected, so the factor
            // division in convert never divides by zero or flips sign. The symbol may be empty but
            // not null.
            if (id == null || id.isBlank() || symbol == null || category == null || !Double.isFinite(factor) || factor <= 0) {
                throw new IllegalArgumentException("A unit requires an id, category and positive finite factor");
            }
        }

        public String label() {
            return UnitConversions.label(id);
        }
    }

    /**
     * Table order decides the order returned by units and optionIds. Lookups take the first
     * matching id, so a repeated id would be hidden behind its earlier entry.
     */
    private static final List<Unit> UNITS = List.of(
            new Unit("ticks", "ticks", Category.TIME, 1 / TICKS_PER_SECOND),
            new Unit("seconds", "s", Category.TIME, 1),
            new Unit("minutes", "min", Category.TIME, 60),
            new Unit("hours", "h", Category.TIME, 3_600),
            new Unit("milliseconds", "ms", Category.TIME, 0.001),
            new Unit("days", "d", Category.TIME, 86_400),
            new Unit("weeks", "wk", Category.TIME, 604_800),
            new Unit("microseconds", "us", Category.TIME, 0.000001),
            new Unit("nanoseconds", "ns", Category.TIME, 0.000000001),
            new Unit("meters", "m", Category.DISTANCE, 1),
            new Unit("kilometers", "km", Category.DISTANCE, 1_000),
            new Unit("miles", "mi", Category.DISTANCE, 1_609.344),
            new Unit("yards", "yd", Category.DISTANCE, 0.9144),
            new Unit("blocks", "blocks", Category.DISTANCE, METERS_PER_BLOCK),
            new Unit("feet", "ft", Category.DISTANCE, 0.3048),
            new Unit("inches", "in", Category.DISTANCE, 0.0254),
            new Unit("centimeters", "cm", Category.DISTANCE, 0.01),
            new Unit("millimeters", "mm", Category.DISTANCE, 0.001),
            new Unit("micrometers", "um", Category.DISTANCE, 0.000001),
            new Unit("nautical_miles", "nmi", Category.DISTANCE, 1_852),
            new Unit("meters_per_second", "m/s", Category.SPEED, 1),
            new Unit("kilometers_per_second", "km/s", Category.SPEED, 1_000),
            new Unit("kilometers_per_hour", "km/h", Category.SPEED, 1_000.0 / 3_600.0),
            new Unit("miles_per_hour", "mph", Category.SPEED, 0.44704),
            new Unit("knots", "kn", Category.SPEED, 0.5144444444444445),
            new Unit("blocks_per_second", "blocks/s", Category.SPEED, METERS_PER_BLOCK),
            new Unit("blocks_per_tick", "blocks/tick", Category.SPEED, METERS_PER_BLOCK * TICKS_PER_SECOND),
            new Unit("feet_per_second", "ft/s", Category.SPEED, 0.3048),
            new Unit("yards_per_second", "yd/s", Category.SPEED, 0.9144),
            new Unit("meters_per_minute", "m/min", Category.SPEED, 1.0 / 60.0),
            new Unit("blocks_per_minute", "blocks/min", Category.SPEED, METERS_PER_BLOCK / 60.0),
            new Unit("grams", "g", Category.WEIGHT, 0.001),
            new Unit("kilograms", "kg", Category.WEIGHT, 1),
            new Unit("tonnes", "t", Category.WEIGHT, 1_000),
            new Unit("milligrams", "mg", Category.WEIGHT, 0.000001),
            new Unit("micrograms", "ug", Category.WEIGHT, 0.000000001),
            new Unit("ounces", "oz", Category.WEIGHT, 0.028349523125),
            new Unit("pounds", "lb", Category.WEIGHT, 0.45359237),
            new Unit("stone", "st", Category.WEIGHT, 6.35029318),
            new Unit("us_short_tons", "US ton", Category.WEIGHT, 907.18474),
            new Unit("uk_long_tons", "UK ton", Category.WEIGHT, 1_016.0469088),
            new Unit("buckets", "B", Category.FLUID_VOLUME, LITERS_PER_BUCKET),
            new Unit("millibuckets", "mB", Category.FLUID_VOLUME, LITERS_PER_BUCKET / MILLIBUCKETS_PER_BUCKET),
            new Unit("liters", "L", Category.FLUID_VOLUME, 1),
            new Unit("milliliters", "mL", Category.FLUID_VOLUME, 0.001),
            new Unit("microliters", "uL", Category.FLUID_VOLUME, 0.000001),
            new Unit("cubic_meters", "m3", Category.FLUID_VOLUME, 1_000),
            new Unit("cubic_centimeters", "cm3", Category.FLUID_VOLUME, 0.001),
            new Unit("us_fluid_ounces", "US fl oz", Category.FLUID_VOLUME, 0.0295735295625),
            new Unit("imperial_fluid_ounces", "Imp fl oz", Category.FLUID_VOLUME, 0.028413062500000003),
            new Unit("us_gallons", "US gal", Category.FLUID_VOLUME, LITERS_PER_US_GALLON),
            new Unit("imperial_gallons", "Imp gal", Category.FLUID_VOLUME, LITERS_PER_IMPERIAL_GALLON),
            new Unit("us_quarts", "US qt", Category.FLUID_VOLUME, 0.946352946),
            new Unit("imperial_quarts", "Imp qt", Category.FLUID_VOLUME, 1.1365225),
            new Unit("us_pints", "US pt", Category.FLUID_VOLUME, 0.473176473),
            new Unit("imperial_pints", "Imp pt", Category.FLUID_VOLUME, 0.56826125),
            new Unit("us_cups", "US cup", Category.FLUID_VOLUME, 0.236588236500000),
            new Unit("metric_cups", "metric cup", Category.FLUID_VOLUME, 0.25),
            new Unit("us_tablespoons", "US tbsp", Category.FLUID_VOLUME, 0.01478676478125),
            new Unit("us_teaspoons", "US tsp", Category.FLUID_VOLUME, 0.00492892159375),
            new Unit("fe", "FE", Category.POWER, 1),
            new Unit("fe_per_tick", "FE/t", Category.POWER, 1),
            new Unit("fe_per_second", "FE/s", Category.POWER, 1),
            new Unit("watts", "W", Category.POWER, 1),
            new Unit("milliwatts", "mW", Category.POWER, 0.001),
            new Unit("kilowatts", "kW", Category.POWER, 1_000),
            new Unit("megawatts", "MW", Category.POWER, 1_000_000),
            new Unit("joules", "J", Category.POWER, 1),
            new Unit("kilojoules", "kJ", Category.POWER, 1_000),
            new Unit("megajoules", "MJ", Category.POWER, 1_000_000),
            new Unit("watt_hours", "Wh", Category.POWER, 3_600),
            new Unit("milliwatt_hours", "mWh", Category.POWER, 3.6),
            new Unit("kilowatt_hours", "kWh", Category.POWER, 3_600_000),
            new Unit("megawatt_hours", "MWh", Category.POWER, 3_600_000_000L),
            new Unit("amps", "A", Category.POWER, 1),
            new Unit("milliamps", "mA", Category.POWER, 0.001),
            new Unit("microamps", "uA", Category.POWER, 0.000001),
            new Unit("kiloamps", "kA", Category.POWER, 1_000),
            new Unit("amp_hours", "Ah", Category.POWER, 3_600),
            new Unit("milliamp_hours", "mAh", Category.POWER, 3.6),
            new Unit("microamp_hours", "uAh", Category.POWER, 0.0036),
            new Unit("coulombs", "C", Category.POWER, 1)
    );

    private UnitConversions() {
    }

    /**
     * Filters by category identity and keeps table order; a null category matches nothing and
     * yields an empty list.
     */
    public static List<Unit> units(Category category) {
        return UNITS.stream().filter(unit -> unit.category() == category).toList();
    }

    public static List<String> optionIds(Category category) {
        return units(category).stream().map(Unit::id).toList();
    }

    /**
     * Linear search by exact id. An unknown id, or null, throws IllegalArgumentException instead
     * of returning null.
     */
    public static Unit unit(String id) {
        return UNITS.stream()
                .filter(unit -> unit.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown unit: " + id));
    }

    /**
     * Splits on underscores and drops empty pieces, so doubled underscores add no extra spaces.
     * The words us, uk and fe become fully upper case; every other word only has its first letter
     * capitalised. For example, "us_fluid_ounces" becomes "US Fluid Ounces" and "fe_per_tick"
     * becomes "FE Per Tick". Null or blank ids give "".
     */
    public static String label(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        return Arrays.stream(id.split("_"))
                .filter(word -> !word.isEmpty())
                .map(word -> switch (word) {
                    case "us", "uk", "fe" -> word.toUpperCase(Locale.ROOT);
                    default -> Character.toUpperCase(word.charAt(0)) + word.substring(1);
                })
                .collect(Collectors.joining(" "));
    }

    /**
     * Both ids are resolved first, so an unknown id throws before any category check.
     */
    public static double convert(double value, String fromId, String toId) {
        return convert(value, unit(fromId), unit(toId));
    }

    public static double convert(double value, Unit from, Unit to) {
        // Rejects NaN or infinite input, null units and units from different categories, all with
        // the same exception.
        if (!Double.isFinite(value) || from == null || to == null || from.category() != to.category()) {
            throw new IllegalArgumentException("Conversion requires a finite value and compatible units");
        }
        // POWER units do not use the factor ratio below: their ids go to
        // ElectricalUnitConversions, with the three trailing arguments set to NaN.
        if (from.category() == Category.POWER) {
            return ElectricalUnitConversions.convert(value, from.id(), to.id(), Double.NaN, Double.NaN, Double.NaN);
        }
        // Equal units return the input untouched, which avoids any rounding. Otherwise the factor
        // ratio is formed first and then applied. For example, 90 seconds to minutes is 90 * (1 /
        // 60) = 1.5, and 2 hours to seconds is 2 * (3600 / 1) = 7200.
        double converted = !from.equals(to) ? value * (from.factor() / to.factor()) : value;
        // A finite input can still overflow. For example, 1e308 kilometers to millimeters
        // multiplies by 1e6, reaches infinity and is rejected here.
        if (!Double.isFinite(converted)) {
            throw new IllegalArgumentException("Converted value is not finite");
        }
        return converted;
    }
}
