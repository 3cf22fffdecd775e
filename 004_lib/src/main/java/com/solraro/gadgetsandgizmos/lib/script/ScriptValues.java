/*
 * Converts between graph values and the plain values a Lua script sees. encode gives numbers,
 * text, booleans, lists and string-keyed maps (NBT-shaped payloads through GraphDataTables);
 * outputs reads script values back as graph values of the declared port types, where a table
 * whose keys are exactly 1..n becomes a list and any other table a map.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataTables;
import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class ScriptValues {
    private ScriptValues() {
    }

    public static Object encode(GraphValue value) {
        if (value == null) return null;
        return plain(value.value());
    }

    private static Object plain(Object raw) {
        // A nested GraphValue is unwrapped again, so wrappers at any depth reduce to plain values.
        if (raw instanceof GraphValue value) return plain(value.value());
        // GraphDataValue is tested before the map and iterable branches, so GraphDataTables always
        // handles it.
        if (raw instanceof GraphDataValue data) return GraphDataTables.encode(data);
        if (raw instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            // Keys become strings through String.valueOf. The LinkedHashMap keeps the source
            // order.
            map.forEach((key, entry) -> result.put(String.valueOf(key), plain(entry)));
            return result;
        }
        if (raw instanceof Iterable<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(entry -> result.add(plain(entry)));
            return result;
        }
        // Every number is widened to double, so Integer 3 reaches the script as 3.0.
        if (raw instanceof Number number) return number.doubleValue();
        return raw;
    }

    /** The value a script sees for an output port that has not been written yet. */
    public static Object defaultValue(String type) {
        // A null type is treated as "any", which falls to the default and gives null.
        return switch (type == null ? "any" : type) {
            case "number" -> 0.0;
            case "string", "direction" -> "";
            case "boolean" -> false;
            // Both lists and maps start as an empty map, the same empty table a script would
            // return for either.
            case "list", "map" -> Map.of();
            default -> null;
        };
    }

    /**
     * The declared outputs present in values, as graph values of their types. A value of the wrong
     * type throws IllegalArgumentException naming the port.
     */
    public static Map<String, GraphValue> outputs(Map<?, ?> values, Map<String, String> types) {
        Map<String, GraphValue> result = new LinkedHashMap<>();
        types.forEach((name, type) -> {
            // Ports missing from values are skipped rather than given a default. Keys not declared
            // in types are ignored, and the result follows the order of types.
            if (!values.containsKey(name)) return;
            result.put(name, decode(name, type, values.get(name)));
        });
        return result;
    }

    private static GraphValue decode(String name, String type, Object raw) {
        switch (type) {
            case "number" -> {
                // NaN and the infinities are refused along with anything that is not a Number.
                if (raw instanceof Number number && Double.isFinite(number.doubleValue())) return GraphValue.number(number.doubleValue());
                throw new IllegalArgumentException("Output " + name + " requires a number");
            }
            case "boolean" -> {
                if (raw instanceof Boolean bool) return GraphValue.bool(bool);
                throw new IllegalArgumentException("Output " + name + " requires a boolean");
            }
            case "string", "direction" -> {
                if (raw instanceof String || raw instanceof Number || raw instanceof Boolean)
                    return new GraphValue(type, raw instanceof Number number ? GraphValue.number(number.doubleValue()).asString() : String.valueOf(raw));
                throw new IllegalArgumentException("Output " + name + " requires text");
            }
            case "list" -> {
                // any runs first, so a non-finite number anywhere inside throws even when the list
                // is refused later.
                GraphValue value = any(raw);
                // An empty table is accepted as an empty list; sequence returns null for it, so
                // any would have produced a map.
                if (raw instanceof Map<?, ?> map && map.isEmpty()) return GraphValue.list(List.of());
                if ("list".equals(value.type())) return value;
                throw new IllegalArgumentException("Output " + name + " requires a list");
            }
            case "map" -> {
                if (raw instanceof Map<?, ?> map) {
                    Map<String, GraphValue> entries = new LinkedHashMap<>();
                    // Keys go through key(), so numeric keys match number-to-text formatting.
                    // Values go through any, so a nested table with keys 1..n becomes a list.
                    map.forEach((key, entry) -> entries.put(key(key), any(entry)));
                    return GraphValue.map(entries);
                }
                throw new IllegalArgumentException("Output " + name + " requires a table");
            }
            case "any" -> {
                return any(raw);
            }
            default -> {
                // Domain types (targets, widgets) carry NBT-shaped tables.
                if (raw instanceof Map<?, ?>) return new GraphValue(type, GraphDataTables.decode(raw));
                throw new IllegalArgumentException("Output " + name + " requires a " + type + " table");
            }
        }
    }

    private static GraphValue any(Object raw) {
        // Null becomes an "any"-typed value holding null instead of failing.
        if (raw == null) return new GraphValue("any", null);
        if (raw instanceof Map<?, ?> map) {
            // sequence decides the shape: keys 1..n make a list, and any other keys make a map.
            List<Object> sequence = sequence(map);
            if (sequence != null) {
                List<GraphValue> list = new ArrayList<>();
                sequence.forEach(entry -> list.add(any(entry)));
                return GraphValue.list(list);
            }
            Map<String, GraphValue> entries = new LinkedHashMap<>();
            map.forEach((key, entry) -> entries.put(key(key), any(entry)));
            return GraphValue.map(entries);
        }
        // Java lists are accepted as well as Lua-shaped tables, and each element is decoded
        // recursively.
        if (raw instanceof List<?> list) {
            List<GraphValue> values = new ArrayList<>();
            list.forEach(entry -> values.add(any(entry)));
            return GraphValue.list(values);
        }
        if (raw instanceof Number number && !Double.isFinite(number.doubleValue()))
            throw new IllegalArgumentException("Script numbers must be finite");
        // Other finite numbers, strings and booleans are passed to GraphValue.of to get their
        // graph type.
        return GraphValue.of(raw);
    }

    /** The values in key order when the keys are exactly the numbers 1..n, else null. */
    private static List<Object> sequence(Map<?, ?> map) {
        // An empty table is not a sequence, so any turns it into a map.
        if (map.isEmpty()) return null;
        Object[] values = new Object[map.size()];
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof Number number)) return null;
            double index = number.doubleValue();
            // Rejects fractional, zero, negative and too-large keys. Keys {1,2,3} fit an array of
            // size 3, but in {1,3} the key 3 exceeds size 2, so the table stays a map.
            if (index != Math.rint(index) || index < 1 || index > values.length) return null;
            // Each value is placed by its key, so the map's iteration order does not matter.
            values[(int) index - 1] = entry.getValue();
        }
        return java.util.Arrays.asList(values);
    }

    private static String key(Object key) {
        return key instanceof Number number ? GraphValue.number(number.doubleValue()).asString() : String.valueOf(key);
    }
}
