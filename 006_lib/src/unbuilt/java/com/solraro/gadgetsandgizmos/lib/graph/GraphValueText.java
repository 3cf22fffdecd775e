/*
 * Converts between editor text and GraphValue according to a declared type. parse treats string
 * and direction text literally and checks number and boolean text strictly. For any other type it
 * parses the text as JSON into a value tree through value, accepting the result only when its type
 * matches the declared one or the declared type is any. format goes the other way: string and
 * direction values print raw, and everything else prints as JSON built by json.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Shared text conversion for graph values. */
public final class GraphValueText {
    private GraphValueText() {
    }

    /** Parse user text according to the target declared value type. */
    public static GraphValue parse(String type, String text) {
        // Null text is treated as an empty string, so it parses as an empty string value or fails
        // the number and boolean checks.
        var raw = text == null ? "" : text;
        if ("string".equals(type) || "direction".equals(type))
            return new GraphValue(type, raw);
        if ("number".equals(type)) {
            // Malformed text throws NumberFormatException, itself an IllegalArgumentException;
            // "NaN" and "Infinity" do parse, which is why the next check is needed.
            var number = Double.parseDouble(raw.strip());
            if (!Double.isFinite(number))
                throw new IllegalArgumentException("A finite number is required");
            return GraphValue.number(number);
        }
        if ("boolean".equals(type)) {
            // Only true or false, in any case, is accepted, because Boolean.parseBoolean on its
            // own would turn any other text into false.
            if (!"true".equalsIgnoreCase(raw.strip()) && !"false".equalsIgnoreCase(raw.strip()))
                throw new IllegalArgumentException("A boolean is required");
            return GraphValue.bool(Boolean.parseBoolean(raw.strip()));
        }

        GraphValue value;
        try {
            value = value(JsonParser.parseString(raw));
        } catch (RuntimeException err) {
            // For the any type, text that does not parse as JSON falls back to a plain string
            // instead of an error.
            if ("any".equals(type))
                return GraphValue.string(raw);
            throw new IllegalArgumentException("A JSON " + type + " is required", err);
        }
        if ("any".equals(type) || type.equals(value.type()))
            return value;
        throw new IllegalArgumentException("A " + type + " is required");
    }

    /** Format a value for a text editor. */
    public static String format(GraphValue value) {
        return "string".equals(value.type()) || "direction".equals(value.type())
                ? value.asString() : json(value).toString();
    }

    private static GraphValue value(JsonElement element) {
        // JSON null becomes an empty string value.
        if (element.isJsonNull())
            return GraphValue.string("");
        if (element.isJsonObject()) {
            Map<String, GraphValue> entries = new LinkedHashMap<>();
            // Object entries keep their JSON order through the LinkedHashMap, and nested elements
            // are converted recursively.
            element.getAsJsonObject().entrySet().forEach(entry -> entries.put(entry.getKey(), value(entry.getValue())));
            return GraphValue.map(entries);
        }
        if (element.isJsonArray()) {
            ArrayList<GraphValue> entries = new ArrayList<>();
            element.getAsJsonArray().forEach(entry -> entries.add(value(entry)));
            return GraphValue.list(entries);
        }
        var primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean())
            return GraphValue.bool(primitive.getAsBoolean());
        if (primitive.isNumber()) {
            var number = primitive.getAsDouble();
            // A literal too large for a double, such as 1e999, reads as infinity and is rejected
            // here.
            if (!Double.isFinite(number))
                throw new IllegalArgumentException("A finite number is required");
            return GraphValue.number(number);
        }
        return GraphValue.string(primitive.getAsString());
    }

    private static JsonElement json(GraphValue value) {
        // Walks the raw values, rewrapping each nested entry with GraphValue.of; map keys become
        // strings through String.valueOf.
        if (value.value() instanceof Map<?, ?> map) {
            var object = new JsonObject();
            map.forEach((key, entry) -> object.add(String.valueOf(key), json(GraphValue.of(entry))));
            return object;
        }
        if (value.value() instanceof Iterable<?> entries) {
            var array = new JsonArray();
            entries.forEach(entry -> array.add(json(GraphValue.of(entry))));
            return array;
        }
        if (value.value() instanceof Boolean bool)
            return new JsonPrimitive(bool);
        if (value.value() instanceof Number number)
            return new JsonPrimitive(number);
        // Anything that is not a map, iterable, boolean or number is written as its asString text.
        return new JsonPrimitive(value.asString());
    }
}
