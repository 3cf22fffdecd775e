/*
 * Formats numeric port values for display, with a per-data NBT flag choosing full precision.
 * precise and setPrecise read and store that flag, format renders a double, and the two port
 * checks report whether a node's declared or resolved port types are numeric.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;

public final class GraphNumberDisplay {
    public static final String PRECISE_VALUES_TAG = "EditorShowPreciseValues";
    public static final String PRECISE_WIDTH_SAMPLE = "-1.2345678901234567E-308";

    private GraphNumberDisplay() { }

    public static boolean precise(CompoundTag data) { return data != null && data.getBoolean(PRECISE_VALUES_TAG); }

    /**
     * Only true is stored; false removes the key, and getBoolean reads an absent key as false.
     */
    public static void setPrecise(CompoundTag data, boolean precise) {
        if (precise) data.putBoolean(PRECISE_VALUES_TAG, true);
        else data.remove(PRECISE_VALUES_TAG);
    }

    public static boolean numericType(String type) {
        return "number".equals(type) || "integer".equals(type) || "int".equals(type)
                || "float".equals(type) || "double".equals(type);
    }

    /**
     * Without precision, a value within 0.0001 of an integer prints as a whole number, and
     * anything else gets two decimals with a dot separator. So 2.99995 gives "3", and 2.5 gives
     * "2.50" where precise mode gives "2.5".
     */
    public static String format(double value, boolean precise) {
        if (precise) return Double.toString(value);
        return Math.abs(value - Math.rint(value)) < 0.0001
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Counts "any" ports as numeric without resolving them, so it can be true where
     * hasNumericPorts is false.
     */
    public static boolean supportsNumericPorts(Map<String, String> inputs, Map<String, String> outputs) {
        return Stream.concat(inputs.values().stream(), outputs.values().stream())
                .anyMatch(type -> numericType(type) || "any".equals(type));
    }

    /**
     * resolvedType is called only for "any" ports, with the port name and whether it is an output.
     * Inputs are scanned first, and the scan stops at the first match.
     */
    public static boolean hasNumericPorts(
            Map<String, String> inputs,
            Map<String, String> outputs,
            BiFunction<String, Boolean, String> resolvedType) {
        for (boolean output : new boolean[] {false, true}) {
            for (var port : (output ? outputs : inputs).entrySet()) {
                if (numericType(port.getValue())
                        || "any".equals(port.getValue()) && numericType(resolvedType.apply(port.getKey(), output)))
                    return true;
            }
        }
        return false;
    }
}
