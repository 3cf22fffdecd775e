/*
 * Turns graph list values, or separated text, into player identifier strings, and joins such
 * strings back for display.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts graph list values and comma- or whitespace-separated text into a
 * list of player names/UUIDs.
 */
public final class ChatPlayers {
    private ChatPlayers() {
    }

    public static List<String> identifiers(GraphValue value) {
        // Anything other than a list-typed value with a List payload gives an empty result.
        if (value == null || !"list".equals(value.type()) || !(value.value() instanceof List<?> values)) {
            return List.of();
        }
        List<String> names = new ArrayList<>(values.size());
        for (Object raw : values) {
            // String graph values are unwrapped, while other graph types and non-string raw items
            // become empty strings, so the result keeps one entry per input item.
            Object entry = raw instanceof GraphValue graphValue
                    ? (Object) ("string".equals(graphValue.type()) ? graphValue.asString() : "")
                    : raw;
            String text = entry instanceof String string ? string : "";
            names.add(text);
        }
        return List.copyOf(names);
    }

    public static List<String> parse(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        // "alice, bob  carol" yields [alice, bob, carol]; a leading separator yields an empty
        // first token, which the filter removes.
        return Arrays.stream(text.split("[,\\p{javaWhitespace}]+"))
                .filter(entry -> !entry.isBlank())
                .toList();
    }

    public static String format(Collection<String> players) {
        if (players == null || players.isEmpty()) {
            return "";
        }
        return players.stream()
                .filter(entry -> entry != null && !entry.isBlank())
                .collect(Collectors.joining(", "));
    }
}
