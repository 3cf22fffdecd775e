/*
 * Converts player selections between graph values and plain strings. Graph values become lists of
 * UUID strings or raw names, while the text helpers split user input on commas or whitespace and
 * join lists back with ", ", dropping blank entries on both sides.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.PlayerGraphValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ChatPlayers {
    private ChatPlayers() {
    }

    // Players can be given as a Player value or a list of Player or String values.
    public static List<String> identifiers(GraphValue value) {
        // A single player value yields a one-element list holding its UUID string, or "" when no
        // UUID can be read.
        if (value != null && "player".equals(value.type())) return List.of(identifier(value));
        if (value != null && "list".equals(value.type()) && value.value() instanceof List<?> entries) {
            List<String> players = new ArrayList<>(entries.size());
            for (Object entry : entries) {
                if (entry instanceof GraphValue val) {
                    entry = "player".equals(val.type()) ? identifier(val)
                            : "string".equals(val.type()) ? val.asString() : "";
                }
                // Unusable entries become "" instead of being skipped, so each output index still
                // matches the input list index.
                players.add(entry instanceof String name ? name : "");
            }
            return List.copyOf(players);
        }
        return List.of();
    }

    private static String identifier(GraphValue value) {
        UUID id = PlayerGraphValue.id(value);
        return id == null ? "" : id.toString();
    }

    public static List<String> parse(String text) {
        if (text == null || text.isBlank()) return List.of();
        // A run of commas and whitespace counts as one separator, e.g. "a, b  c" gives [a, b, c];
        // a leading separator yields an empty first piece, which the filter removes.
        return Arrays.stream(text.split("[,\\p{javaWhitespace}]+"))
                .filter(entry -> !entry.isBlank())
                .toList();
    }

    public static String format(Collection<String> players) {
        if (players == null || players.isEmpty()) return "";
        // Null and blank entries are dropped, so the "" placeholders from identifiers never show
        // up in the joined text.
        return players.stream()
                .filter(entry -> entry != null && !entry.isBlank())
                .collect(Collectors.joining(", "));
    }
}
