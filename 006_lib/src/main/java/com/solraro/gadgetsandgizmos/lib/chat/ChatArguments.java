/*
 * Returns empty unless the message starts with the trigger as a whole word, and otherwise returns
 * the words that follow it.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import java.util.List;
import java.util.Optional;

/**
 * Splits the whitespace-separated arguments that follow a start word at the
 * beginning of a chat message.
 */
public final class ChatArguments {
    private ChatArguments() {
    }

    public static Optional<List<String>> capture(String trigger, String message) {
        if (trigger == null || trigger.isBlank() || message == null || !message.startsWith(trigger)) {
            return Optional.empty();
        }
        int consumed = trigger.length();
        // Trigger "!go" rejects "!gone" here, while "!go  a b" gives [a, b] and a bare "!go" gives
        // a present but empty list.
        if (message.length() > consumed && !Character.isWhitespace(message.charAt(consumed))) {
            return Optional.empty();
        }
        String remainder = message.substring(consumed).strip();
        return Optional.of(remainder.isEmpty() ? List.of() : List.of(remainder.split("\\p{javaWhitespace}+")));
    }
}
