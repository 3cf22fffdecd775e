/*
 * Measures graph values and flattens JSON text into a space-separated list of its scalar values.
 * stripJson parses the input, retrying once if repairNumberedKeys can insert colons after bare
 * numeric keys. It then walks the tree depth-first with an explicit stack, unwrapping Type/Payload
 * wrapper objects through graphPayload. Objects whose keys are all numeric are visited in numeric
 * key order. Input that cannot be parsed either way is returned as given.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/** Shared value operations for graph values. */
public final class GraphDataOperations
{
    private GraphDataOperations() {}

    /**
     * Strings count UTF-16 chars, lists count elements and maps count entries. Null or any other
     * value counts as 0.
     */
    public static int length(final GraphValue value)
    {
        if (value == null)
            return 0;
        if (value.value() instanceof String text)
            return text.length();
        if (value.value() instanceof List<?> list)
            return list.size();
        if (value.value() instanceof Map<?, ?> map)
            return map.size();
        return 0;
    }

    /**
     * Removes all JSON syntax and typed wrappers, preserving only scalar
     * values as text in deterministic traversal order. Unparseable input is
     * returned unchanged.
     */
    public static String stripJson(final String raw)
    {
        if (raw == null)
            return "";
        // Blank but non-empty text is returned as given rather than parsed.
        if (raw.isBlank())
            return raw;
        JsonElement root;
        try { root = JsonParser.parseString(raw); }
        catch (final RuntimeException ignored)
        {
            // The repair runs only after a parse failure, and the second parse only if the repair
            // changed something, so parseable input never goes through it.
            final String repaired = repairNumberedKeys(raw);
            if (repaired.equals(raw))
                return raw;
            try { root = JsonParser.parseString(repaired); }
            catch (final RuntimeException stillInvalid) { return raw; }
        }
        final String trimmed = raw.strip();
        // Unquoted text that still parses as a string primitive, such as a bare word, is treated
        // as plain text and returned as given.
        if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isString()
                && !trimmed.startsWith("\"") && !trimmed.startsWith("'"))
        {
            return raw;
        }
        final StringJoiner output = new StringJoiner(" ");
        final Deque<JsonElement> pending = new ArrayDeque<>();
        // Children are pushed in reverse so the stack pops them in document order, giving a
        // pre-order walk without recursion.
        pending.push(root);
        while (!pending.isEmpty())
        {
            final JsonElement current = pending.pop();
            // Nulls add nothing, and empty strings are skipped so they leave no doubled
            // separators.
            if (current.isJsonNull())
                continue;
            if (current.isJsonPrimitive())
            {
                // Numbers and booleans are emitted in their JSON text form, such as 1.5 or true.
                final String text = current.getAsString();
                if (!text.isEmpty())
                    output.add(text);
                continue;
            }
            if (current.isJsonArray())
            {
                final JsonArray array = current.getAsJsonArray();
                for (int index = array.size() - 1; index >= 0; index--)
                    pending.push(array.get(index));
                continue;
            }
            final JsonObject object = current.getAsJsonObject();
            // A recognized wrapper is replaced by its inner element, which is then processed like
            // any other node.
            final JsonElement wrapped = graphPayload(object);
            if (wrapped != null)
            {
                pending.push(wrapped);
                continue;
            }
            final List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(object.entrySet());
            // When every key is a run of digits, entries sort numerically, so {"10":"b","2":"a"}
            // yields a b. BigInteger avoids overflow on long digit keys, and mixed keys keep parse
            // order.
            if (entries.stream().allMatch(entry -> entry.getKey().matches("[0-9]+")))
                entries.sort((first, second) -> new BigInteger(first.getKey())
                        .compareTo(new BigInteger(second.getKey())));
            for (int index = entries.size() - 1; index >= 0; index--)
                pending.push(entries.get(index).getValue());
        }
        return output.toString();
    }

    private static JsonElement graphPayload(final JsonObject object)
    {
        // Only an object with exactly the keys Type and Payload, a string Type and an object
        // Payload, counts as a wrapper. Anything else is flattened as ordinary data.
        if (object.size() != 2 || !object.has("Type") || !object.has("Payload")
                || !object.get("Type").isJsonPrimitive()
                || !object.get("Type").getAsJsonPrimitive().isString()
                || !object.get("Payload").isJsonObject())
            return null;
        final String type = object.get("Type").getAsString();
        final JsonObject payload = object.getAsJsonObject("Payload");
        return switch (type)
        {
            // Scalar types need a Payload holding only Value, so
            // {"Type":"number","Payload":{"Value":3}} yields 3. For list and map the payload
            // object itself is returned and its entries are flattened. Unknown types are not
            // unwrapped.
            case "string", "direction", "number", "boolean", "color" ->
                payload.size() == 1 && payload.has("Value") ? payload.get("Value") : null;
            case "list", "map" -> payload;
            default -> null;
        };
    }

    /**
     * Inserts the missing colon after a bare numeric object key that is
     * directly followed by a quoted value (for example {@code {1 "a"}}).
     * Text inside strings is left untouched.
     */
    private static String repairNumberedKeys(final String source)
    {
        final StringBuilder output = new StringBuilder(source.length());
        // Tracks open braces and brackets so that keys are repaired only directly inside an
        // object, never inside an array.
        final Deque<Character> containers = new ArrayDeque<>();
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < source.length(); index++)
        {
            final char current = source.charAt(index);
            output.append(current);
            // Inside a quoted string, characters are copied verbatim. A backslash marks the next
            // character as escaped, so an escaped quote does not end the string.
            if (quote != 0)
            {
                if (escaped)
                    escaped = false;
                else if (current == '\\')
                    escaped = true;
                else if (current == quote)
                    quote = 0;
                continue;
            }
            if (current == '"' || current == '\'')
            {
                quote = current;
                continue;
            }
            if (current == '{' || current == '[')
                containers.push(current);
            else if ((current == '}' || current == ']') && !containers.isEmpty())
                containers.pop();
            // After a { or a comma directly inside an object, look past whitespace for a run of
            // digits.
            if ((current == '{' || current == ',') && !containers.isEmpty()
                    && containers.peek() == '{')
            {
                int number = index + 1;
                while (number < source.length() && Character.isWhitespace(source.charAt(number)))
                    number++;
                final int digitsStart = number;
                while (number < source.length() && source.charAt(number) >= '0'
                        && source.charAt(number) <= '9')
                    number++;
                if (number != digitsStart)
                {
                    int cursor = number;
                    while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor)))
                        cursor++;
                    // The repair applies only when the digits are followed, after optional
                    // whitespace, by a quote. The skipped text is copied and a colon appended, so
                    // {1 "a"} becomes {1 :"a"}.
                    if (cursor < source.length()
                            && (source.charAt(cursor) == '"' || source.charAt(cursor) == '\''))
                    {
                        output.append(source, index + 1, cursor).append(':');
                        // Setting index to cursor - 1 makes the loop's increment land on the
                        // quote, so it is appended and starts string tracking as usual.
                        index = cursor - 1;
                    }
                }
            }
        }
        return output.toString();
    }
}
