/*
 * Converts GraphDataValue trees to and from plain tables of strings, numbers, booleans, lists and
 * maps, with typed values wrapped as a two-key map holding a kind tag and a value. The public
 * encode and decode start at depth 0 with a fresh one-slot counter. Every recursive call shares
 * that counter, so the 4096-entry budget and the 16-level depth limit apply to the whole tree
 * rather than to each branch. Decoding also accepts untagged tables: a map whose keys are all
 * numbers is read as a 1-based array, any other map as a compound, and a bare number as a double.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GraphDataTables {
    private static final String TAG = "__nbt";
    private static final String VALUE = "value";
    /**
     * Counts every value that is encoded or decoded, plus every element of a primitive array,
     * across one whole call of encode or decode.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final int MAX_DEPTH = 16;

    private GraphDataTables() {
    }

    public static Object encode(GraphDataValue value) {
        // The counter is an int array so that the lambdas below, which can only capture
        // effectively final variables, can still increment it.
        return encode(value, 0, new int[]{0});
    }

    public static GraphDataValue decode(Object value) {
        return decode(value, 0, new int[]{0});
    }

    /** Spends one entry of the shared budget and rejects data nested too deeply or grown too large. */
    private static void bound(int depth, int[] entries) {
        // Each call counts itself before its children, so the root alone spends one entry; depth
        // 16 is still allowed and depth 17 fails.
        if (depth > MAX_DEPTH || ++entries[0] > MAX_ENTRIES) {
            throw new IllegalArgumentException("Graph data exceeds the table limit");
        }
    }

    private static Object encode(GraphDataValue value, int depth, int[] entries) {
        bound(depth, entries);
        int cost = switch (value) {
            case GraphDataValue.ListValue list -> list.values().size();
            case GraphDataValue.CompoundValue compound -> compound.values().size();
            case GraphDataValue.ByteArrayValue bytes -> bytes.values().size();
            case GraphDataValue.IntArrayValue ints -> ints.values().size();
            case GraphDataValue.LongArrayValue longs -> longs.values().size();
            default -> 0;
        };
        // Rejects an oversized container before any child is encoded: with 4000 entries already
        // spent, a list of 100 gives 100 > 96 and fails.
        if (cost > MAX_ENTRIES - entries[0]) {
            throw new IllegalArgumentException("Graph data exceeds the table limit");
        }
        // List and compound children spend their own entries through bound, but primitive array
        // elements are copied without recursion, so their count is charged here.
        if (value instanceof GraphDataValue.ByteArrayValue
                || value instanceof GraphDataValue.IntArrayValue
                || value instanceof GraphDataValue.LongArrayValue) {
            entries[0] += cost;
        }
        return switch (value) {
            case GraphDataValue.StringValue string -> string.value();
            // Long values are written as decimal text and decoded with longValueExact, so every
            // digit is kept; a double holds integers exactly only up to 2^53.
            case GraphDataValue.NumericValue numeric -> Map.of(
                    TAG, numeric.kind().name().toLowerCase(Locale.ROOT),
                    VALUE, numeric.kind() == GraphDataValue.NumberKind.LONG
                            ? numeric.value().toString() : numeric.value());
            case GraphDataValue.ListValue list -> Map.of(TAG, "list", VALUE,
                    list.values().stream().map(item -> encode(item, depth + 1, entries)).toList());
            case GraphDataValue.CompoundValue compound -> {
                // LinkedHashMap keeps the compound's field order in the output.
                Map<String, Object> values = new LinkedHashMap<>();
                compound.values().forEach((name, item) -> values.put(name, encode(item, depth + 1, entries)));
                yield Map.of(TAG, "compound", VALUE, values);
            }
            case GraphDataValue.ByteArrayValue bytes -> Map.of(TAG, "byte_array", VALUE, bytes.values());
            case GraphDataValue.IntArrayValue ints -> Map.of(TAG, "int_array", VALUE, ints.values());
            // Long array elements become strings for the same reason as long numerics.
            case GraphDataValue.LongArrayValue longs -> Map.of(TAG, "long_array", VALUE,
                    longs.values().stream().map(String::valueOf).toList());
        };
    }

    private static GraphDataValue decode(Object value, int depth, int[] entries) {
        bound(depth, entries);
        if (value instanceof String string) {
            return new GraphDataValue.StringValue(string);
        }
        if (value instanceof Boolean bool) {
            return new GraphDataValue.NumericValue(GraphDataValue.NumberKind.BYTE, bool ? 1 : 0);
        }
        // An untagged number is always read as kind DOUBLE, whatever its Java type; only a tagged
        // value can choose another kind.
        if (value instanceof Number) {
            return numeric("double", value);
        }
        if (value instanceof List<?> list) {
            return list(list, depth, entries);
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Graph data requires primitives or tables");
        }
        // An untagged map such as {1.0: "a", 2.0: "b"} becomes a two-item list, while {} becomes a
        // compound. A map mixing number and text keys also goes to compound, which then rejects
        // the number key.
        if (!map.containsKey(TAG)) {
            return !map.isEmpty() && map.keySet().stream().allMatch(Number.class::isInstance)
                    ? list(array(map), depth, entries) : compound(map, depth, entries);
        }
        // A tagged map may hold nothing but the two keys, so a stray extra field fails instead of
        // being dropped.
        if (map.size() != 2 || !map.containsKey(VALUE)) {
            throw new IllegalArgumentException("Tagged graph data requires __nbt and value");
        }
        // String.valueOf turns a null tag into "null", which then falls to the unknown-kind error.
        String kind = String.valueOf(map.get(TAG)).toLowerCase(Locale.ROOT);
        Object raw = map.get(VALUE);
        return switch (kind) {
            case "byte", "short", "int", "long", "float", "double" -> numeric(kind, raw);
            // The tagged wrapper counts as one level, so its contents are decoded at depth + 1,
            // unlike an untagged list or map.
            case "compound" -> {
                if (raw instanceof Map<?, ?> values) {
                    yield compound(values, depth + 1, entries);
                }
                throw new IllegalArgumentException("A compound requires named fields");
            }
            case "list" -> list(array(raw), depth + 1, entries);
            // Array elements skip decode and bound, so primitiveArray charges their count up
            // front. Each item must convert exactly, so 300 in a byte array or 1.5 in an int array
            // throws ArithmeticException.
            case "byte_array" -> new GraphDataValue.ByteArrayValue(primitiveArray(raw, entries).stream()
                    .map(item -> decimal(item).byteValueExact()).toList());
            case "int_array" -> new GraphDataValue.IntArrayValue(primitiveArray(raw, entries).stream()
                    .map(item -> decimal(item).intValueExact()).toList());
            case "long_array" -> new GraphDataValue.LongArrayValue(primitiveArray(raw, entries).stream()
                    .map(item -> decimal(item).longValueExact()).toList());
            default -> throw new IllegalArgumentException("Unknown graph data kind: " + kind);
        };
    }

    private static GraphDataValue.NumericValue numeric(String kind, Object raw) {
        // valueOf cannot fail here, because decode only passes "double" or one of the six listed
        // kinds.
        GraphDataValue.NumberKind number = GraphDataValue.NumberKind.valueOf(kind.toUpperCase(Locale.ROOT));
        // LONG is parsed exactly from its text, so "9007199254740993" survives and "1.5" throws;
        // other kinds keep a given Number as it is and parse strings into BigDecimal.
        Number value = number == GraphDataValue.NumberKind.LONG ? decimal(raw).longValueExact()
                : raw instanceof Number known ? known : decimal(raw);
        // Rejects NaN and infinities, including text such as "1e400" whose double value overflows
        // to infinity.
        if (!Double.isFinite(value.doubleValue())) {
            throw new IllegalArgumentException("Graph data numbers must be finite");
        }
        GraphDataValue.NumericValue result = new GraphDataValue.NumericValue(number, value);
        // Checked again on the number the record holds, as read back through value().
        if (!Double.isFinite(result.value().doubleValue())) {
            throw new IllegalArgumentException("Graph data numbers must be finite");
        }
        return result;
    }

    private static BigDecimal decimal(Object value) {
        // Only numbers and strings are parsed; BigDecimal's parser then throws
        // NumberFormatException on text such as "abc" or on a Double NaN's "NaN".
        if (!(value instanceof Number) && !(value instanceof String)) {
            throw new IllegalArgumentException("An exact numeric value is required");
        }
        return new BigDecimal(value.toString());
    }

    private static GraphDataValue.ListValue list(List<?> values, int depth, int[] entries) {
        return new GraphDataValue.ListValue(values.stream().map(value -> decode(value, depth + 1, entries)).toList());
    }

    private static GraphDataValue.CompoundValue compound(Map<?, ?> values, int depth, int[] entries) {
        Map<String, GraphDataValue> result = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            if (!(name instanceof String known)) {
                throw new IllegalArgumentException("Graph data fields require text keys");
            }
            result.put(known, decode(value, depth + 1, entries));
        });
        return new GraphDataValue.CompoundValue(result);
    }

    /**
     * Returns a list as it is, or turns a map keyed 1..n into a list in key order; both are capped
     * at MAX_ENTRIES before any element is read.
     */
    private static List<?> array(Object raw) {
        if (raw instanceof List<?> list) {
            if (list.size() > MAX_ENTRIES) {
                throw new IllegalArgumentException("Graph data exceeds the table limit");
            }
            return list;
        }
        if (!(raw instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("An array table is required");
        }
        if (map.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Graph data exceeds the table limit");
        }
        List<Object> result = new ArrayList<>();
        // Each key is tried as a Double and then as an Integer, so {1.0: a, 2: b} works but {1: a,
        // 3: b} fails at 2. A Long key or a null value counts as missing.
        for (int index = 1; index <= map.size(); index++) {
            Object value = map.get((double) index);
            if (value == null) {
                value = map.get(index);
            }
            if (value == null) {
                throw new IllegalArgumentException("Array keys must be consecutive starting at 1");
            }
            result.add(value);
        }
        return result;
    }

    private static List<?> primitiveArray(Object raw, int[] entries) {
        List<?> values = array(raw);
        // This is the same counter that bound uses, so a tree with many arrays still stays within
        // one overall budget.
        entries[0] += values.size();
        if (entries[0] > MAX_ENTRIES) {
            throw new IllegalArgumentException("Graph data exceeds the table limit");
        }
        return values;
    }
}
