/*
 * Static helpers for graph values. length gives a character, element or entry count. stripJson
 * turns JSON text into its leaf values, joined by spaces in document order. Along the way it
 * unwraps {Type, Payload} wrappers through graphPayload and orders objects with all-numeric keys
 * by number. When the first parse fails, repairNumberedKeys inserts missing colons after bare
 * numeric keys and the parse is tried once more; otherwise the text comes back unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class GraphDataOperations {

    private GraphDataOperations() {}

    /**
     * Null values, and values that are not a String, List or Map, all count as 0; a String counts
     * its UTF-16 chars.
     */
    public static int length(GraphValue val) {
        if (val == null) {
            return 0;
        }
        if (val.value() instanceof String text) {
            return text.length();
        }
        if (val.value() instanceof List<?> list) {
            return list.size();
        }
        return val.value() instanceof Map<?, ?> map
                ? map.size()
                : 0;
    }

    public static String stripJson(String text) {
        if (text == null) {
            return "";
        }
        // Null maps to an empty string, but blank text is returned as given so its whitespace
        // survives.
        if (text.isBlank()) {
            return text;
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException ignored) {
            // Retry at most once, only when the repair changed something; any second failure falls
            // back to the original text, so this method never throws on bad JSON.
            String repaired = repairNumberedKeys(text);
            if (repaired.equals(text)) {
                return text;
            }
            try {
                root = JsonParser.parseString(repaired);
            } catch (RuntimeException invalid) {
                return text;
            }
        }
        // Text that parsed to a string primitive without starting with a quote is plain prose, not
        // JSON, and is returned untouched.
        if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isString() && !text.strip().startsWith("\"") && !text.strip().startsWith("'")) {
            return text;
        }
        var result = new StringJoiner(" ");
        // An explicit stack replaces recursion, so deep nesting cannot overflow the call stack;
        // children are pushed last-first so they pop in document order, e.g. [1,[2,3]] gives "1 2
        // 3".
        var pending = new ArrayDeque<JsonElement>();
        pending.push(root);
        while (!pending.isEmpty()) {
            var element = pending.pop();
            if (element.isJsonNull()) {
                continue;
            }
            if (element.isJsonPrimitive()) {
                // getAsString renders numbers and booleans as text; empty strings and JSON nulls
                // add nothing to the output.
                var leaf = element.getAsString();
                if (!leaf.isEmpty()) {
                    result.add(leaf);
                }
                continue;
            }
            if (element.isJsonArray()) {
                var array = element.getAsJsonArray();
                for (var index = array.size() - 1; index >= 0; index--) {
                    pending.push(array.get(index));
                }
                continue;
            }
            var branch = element.getAsJsonObject();
            // A recognised wrapper is replaced by its payload, which is then walked like any other
            // element.
            var typed = graphPayload(branch);
            if (typed != null) {
                pending.push(typed);
                continue;
            }
            var branches = new ArrayList<>(branch.entrySet());
            // Objects whose keys are all digits are ordered numerically, so {"10":"b","2":"a"}
            // yields "a b"; BigInteger keeps very long keys from overflowing; other objects keep
            // Gson's entry order.
            if (branches.stream().allMatch(entry -> entry.getKey().matches("[0-9]+"))) {
                branches.sort((left, right) -> new BigInteger(left.getKey()).compareTo(new BigInteger(right.getKey())));
            }
            for (var index = branches.size() - 1; index >= 0; index--) {
                pending.push(branches.get(index).getValue());
            }
        }
        return result.toString();
    }

    /**
     * Only an object with exactly the keys Type and Payload, where Type is a string and Payload an
     * object, counts as a wrapper; list, map and player unwrap to the whole payload, the scalar
     * types to Payload.Value when it is the only key, and anything else returns null so the object
     * is walked as ordinary JSON.
     */
    private static JsonElement graphPayload(JsonObject object) {
        if (object.size() != 2 || !object.has("Type") || !object.has("Payload")) {
            return null;
        }
        var type = object.get("Type");
        if (!type.isJsonPrimitive() || !type.getAsJsonPrimitive().isString() || !object.get("Payload").isJsonObject()) {
            return null;
        }
        var payload = object.getAsJsonObject("Payload");
        return switch (type.getAsString()) {
            case "list", "map", "player" -> payload;
            case "string", "direction", "number", "boolean", "color" ->
                    payload.size() == 1 && payload.has("Value") ? payload.get("Value") : null;
            default -> null;
        };
    }

    // Inserts a missing ':' after bare numeric object keys that are directly followed by a quoted value.
    private static String repairNumberedKeys(String text) {
        var result = new StringBuilder(text.length());
        // Stack of open brackets; only positions directly inside an object, not an array, may hold
        // a key.
        var contexts = new ArrayDeque<Character>();
        // quote holds the opening quote char, 0 outside a string; escaped makes the char after a
        // backslash ignored, so \" doesn't end a string.
        char quote = 0;
        var escaped = false;
        for (var index = 0; index < text.length(); index++) {
            var value = text.charAt(index);
            result.append(value);
            if (quote != 0) {
                if (escaped) {
                    escaped = false;
                } else if (value == '\\') {
                    escaped = true;
                } else if (value == quote) {
                    quote = 0;
                }
                continue;
            }
            if (value == '"' || value == '\'') {
                quote = value;
                continue;
            }
            if (value == '{' || value == '[') {
                contexts.push(value);
            } else if ((value == '}' || value == ']') && !contexts.isEmpty()) {
                contexts.pop();
            }
            // After '{' or ',' in an object, skip whitespace, digits, whitespace; if a quote
            // follows, copy that span and add ':', so {1 "a"} becomes {1 :"a"}.
            if ((value == '{' || value == ',') && !contexts.isEmpty() && contexts.peek() == '{') {
                var start = index + 1;
                while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                    start++;
                }
                var end = start;
                while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') {
                    end++;
                }
                if (end == start) {
                    // No digits here means an ordinary key; its chars are copied by later
                    // iterations as usual.
                    continue;
                }
                while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                if (end < text.length() && (text.charAt(end) == '"' || text.charAt(end) == '\'')) {
                    result.append(text, index + 1, end).append(':');
                    // Resume on the quote itself so the next iteration opens the string normally.
                    index = end - 1;
                }
            }
        }
        return result.toString();
    }
}
