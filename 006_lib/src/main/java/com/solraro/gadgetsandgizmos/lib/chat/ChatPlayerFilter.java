/*
 * Compares each stripped, non-blank entry case-insensitively with the UUID text and then with the
 * name, returning on the first hit.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import java.util.Collection;
import java.util.UUID;

/**
 * Matches a player's UUID or name against the listed identifiers; an empty
 * list matches everyone.
 */
public final class ChatPlayerFilter {
    private ChatPlayerFilter() {
    }

    public static boolean matches(Collection<String> selected, UUID playerId, String playerName) {
        if (selected == null || selected.isEmpty()) {
            return true;
        }
        // Nulls become empty strings, which the checks below never match, so a missing id or name
        // can't match any entry.
        String actualId = playerId == null ? "" : playerId.toString();
        String actualName = playerName == null ? "" : playerName;
        for (String expected : selected) {
            // A list holding only blank entries therefore matches nobody, unlike an empty list,
            // which matches everyone.
            if (expected == null || expected.isBlank()) {
                continue;
            }
            String value = expected.strip();
            if (!actualId.isEmpty() && actualId.equalsIgnoreCase(value)) {
                return true;
            }
            if (!actualName.isEmpty() && actualName.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
