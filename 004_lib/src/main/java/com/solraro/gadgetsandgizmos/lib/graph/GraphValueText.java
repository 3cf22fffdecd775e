/*
 * Converts between typed text and GraphValue for a declared type. Strings and directions pass
 * through raw, numbers and booleans are parsed strictly, and every other type is parsed as JSON
 * with Gson into nested maps, lists and scalars. format reverses this, giving raw text for strings
 * and directions and JSON for the rest. Bad input raises IllegalArgumentException or its subclass
 * NumberFormatException, except for "any", which falls back to a plain string.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GraphValueText {
    private GraphValueText() {
    }

    public static GraphValue parse(final String type, final String text) {
        final var raw = text == null ? "" : text;
        if ("string".equals(type) || "direction".equals(type)) {
            return new GraphValue(type, raw);
        }
        if ("number".equals(type)) {
            // Double.parseDouble throws NumberFormatException on bad text. "NaN" and "Infinity" do
            // parse, so they are rejected separately.
            final var number = Double.parseDouble(raw.strip());
            if (!Double.isFinite(number)) {
                throw new IllegalArgumentException("A finite number is required");
            }
            return GraphValue.number(number);
        }
        if ("boolean".equals(type)) {
            // Only "true" or "false" in any letter case, after stripping, is accepted, because
            // Boolean.parseBoolean alone would turn any other text into false.
            if (!"true".equalsIgnoreCase(raw.strip()) && !"false".equalsIgnoreCase(raw.strip())) {
                throw new IllegalArgumentException("A boolean is required");
            }
            return GraphValue.bool(Boolean.parseBoolean(raw.strip()));
        }

        final GraphValue decoded;
        try {
            // Any runtime failure, including the finite-number check inside value, counts as
            // unparseable. For "any" that yields the raw text as a string; for other types it is
            // rethrown with the cause attached.
            decoded = value(JsonParser.parseString(raw));
        } catch (final RuntimeException ex) {
            if ("any".equals(type)) {
                return GraphValue.string(raw);
            }
            throw new IllegalArgumentException("A JSON " + type + " is required", ex);
        }
        // A JSON object requested as "player" is retagged "player" and keeps its map contents.
        // Otherwise the decoded value must report exactly the requested type, unless the type is
        // "any".
        if ("player".equals(type) && "map".equals(decoded.type())) {
            return new GraphValue(type, decoded.value());
        }
        if ("any".equals(type) || type.equals(decoded.type())) {
            return decoded;
        }
        throw new IllegalArgumentException("A " + type + " is required");
    }

    public static String format(final GraphValue value) {
        return "string".equals(value.type()) || "direction".equals(value.type())
                ? value.asString()
                : json(value).toString();
    }

    private static GraphValue value(final JsonElement element) {
        // JSON null becomes the empty string, so null and "" read back the same.
        if (element.isJsonNull()) {
            return GraphValue.string("");
        }
        if (element.isJsonObject()) {
            // LinkedHashMap keeps the JSON object's key order, so format writes keys back in the
            // order they were parsed.
            final Map<String, GraphValue> values = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet()
                    .forEach(entry -> values.put(entry.getKey(), value(entry.getValue())));
            return GraphValue.map(values);
        }
        if (element.isJsonArray()) {
            final List<GraphValue> values = new ArrayList<>();
            element.getAsJsonArray().forEach(entry -> values.add(value(entry)));
            return GraphValue.list(values);
        }

        final var primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return GraphValue.bool(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            // Every JSON number becomes a double, and a value too large for a double comes back
            // infinite and is rejected.
            final var number = primitive.getAsDouble();
            if (!Double.isFinite(number)) {
                throw new IllegalArgumentException("A finite number is required");
            }
            return GraphValue.number(number);
        }
        return GraphValue.string(primitive.getAsString());
    }

    private static JsonElement json(final GraphValue value) {
        // Map is checked before Iterable and keys go through String.valueOf. A value that is
        // neither a map, an iterable, a Boolean nor a Number is written as its asString text.
        if (value.value() instanceof Map<?, ?> values) {
            final var object = new JsonObject();
            values.forEach((key, entry) -> object.add(String.valueOf(key), json(GraphValue.of(entry))));
            return object;
        }
        if (value.value() instanceof Iterable<?> values) {
            final var array = new JsonArray();
            values.forEach(entry -> array.add(json(GraphValue.of(entry))));
            return array;
        }
        if (value.value() instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value.value() instanceof Number number) {
            return new JsonPrimitive(number);
        }
        return new JsonPrimitive(value.asString());
    }
}
