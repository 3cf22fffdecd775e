/*
 * One value flowing through a graph: a type name ("number", "string", "boolean", "map", "list",
 * "any", or a domain type such as "player", "target", "image") and its payload. Maps keep their
 * insertion order and hold GraphValue entries; lists hold GraphValue entries. of wraps plain Java
 * values (numbers, booleans, text, maps, iterables) into that shape.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record GraphValue(String type, Object value) {
    public GraphValue {
        type = type == null ? "any" : type;
    }

    public static GraphValue number(double value) {
        return new GraphValue("number", value);
    }

    public static GraphValue string(String value) {
        return new GraphValue("string", value == null ? "" : value);
    }

    public static GraphValue bool(boolean value) {
        return new GraphValue("boolean", value);
    }

    public static GraphValue map(Map<?, ?> values) {
        Map<String, GraphValue> copy = new LinkedHashMap<>();
        if (values != null) values.forEach((key, entry) -> copy.put(String.valueOf(key), of(entry)));
        return new GraphValue("map", Collections.unmodifiableMap(copy));
    }

    public static GraphValue list(List<?> values) {
        List<GraphValue> copy = new ArrayList<>();
        if (values != null) values.forEach(entry -> copy.add(of(entry)));
        return new GraphValue("list", Collections.unmodifiableList(copy));
    }

    /** Wraps a plain Java value; a GraphValue is returned as it is. */
    public static GraphValue of(Object raw) {
        if (raw instanceof GraphValue value) return value;
        if (raw == null) return new GraphValue("any", null);
        if (raw instanceof Boolean bool) return bool(bool);
        if (raw instanceof Number number) return number(number.doubleValue());
        if (raw instanceof CharSequence text) return string(text.toString());
        // map and list wrap each entry themselves.
        if (raw instanceof Map<?, ?> values) return map(values);
        if (raw instanceof Iterable<?> values) {
            List<Object> list = new ArrayList<>();
            values.forEach(list::add);
            return list(list);
        }
        if (raw instanceof Object[] values) return list(java.util.Arrays.asList(values));
        return string(String.valueOf(raw));
    }

    /** Text of the value: numbers without a needless ".0", collections as their wrapped text. */
    public String asString() {
        if (value == null) return "";
        if (value instanceof Double number) return format(number);
        if (value instanceof Number number) return format(number.doubleValue());
        if (value instanceof GraphValue inner) return inner.asString();
        return String.valueOf(value);
    }

    /** Numbers as they are, booleans as 1 or 0, text parsed; anything else is 0. */
    public double asNumber() {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof Boolean bool) return bool ? 1D : 0D;
        if (value instanceof CharSequence text) {
            try {
                return Double.parseDouble(text.toString().strip());
            } catch (NumberFormatException ignored) {
                return 0D;
            }
        }
        return 0D;
    }

    /** Booleans as they are, numbers when non-zero, text when "true" in any case. */
    public boolean asBoolean() {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.doubleValue() != 0D;
        if (value instanceof CharSequence text) return "true".equalsIgnoreCase(text.toString().strip());
        return false;
    }

    /** The entries of a list, or the values of a map, wrapped; empty for any other value. */
    public List<GraphValue> entries() {
        if (value instanceof Map<?, ?> values) return values.values().stream().map(GraphValue::of).toList();
        if (value instanceof Iterable<?> values) {
            List<GraphValue> list = new ArrayList<>();
            values.forEach(entry -> list.add(of(entry)));
            return List.copyOf(list);
        }
        return List.of();
    }

    /** The entry of a map under the key (or of a list under its index text); a null "any" value when absent. */
    public GraphValue member(String key) {
        if (value instanceof Map<?, ?> values && values.containsKey(key)) return of(values.get(key));
        if (value instanceof List<?> values) {
            try {
                int index = Integer.parseInt(key);
                if (index >= 0 && index < values.size()) return of(values.get(index));
            } catch (NumberFormatException ignored) {
                // not an index
            }
        }
        return new GraphValue("any", null);
    }

    private static String format(double number) {
        if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15) {
            return Long.toString((long) number);
        }
        return Double.toString(number);
    }
}
