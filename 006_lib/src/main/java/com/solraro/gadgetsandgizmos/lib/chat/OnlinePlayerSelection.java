/*
 * Keeps an ordered set of identifier strings that an editor toggles per player. Membership goes
 * through ChatPlayerFilter, so a saved name still selects the online player with that name, while
 * every entry added here is the UUID string.
 */
package com.solraro.gadgetsandgizmos.lib.chat;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Normalizes visual editor selections mixing online UUID-backed entries and
 * saved offline names.
 */
public final class OnlinePlayerSelection {
    /**
     * Insertion order is kept for identifiers(), and repeated strings collapse into one.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();

    public OnlinePlayerSelection(Collection<String> initial) {
        if (initial != null) {
            initial.forEach(value -> {
                if (value != null) {
                    selected.add(value);
                }
            });
        }
    }

    public boolean contains(Player player) {
        // The empty check is needed because ChatPlayerFilter treats an empty list as matching
        // everyone.
        return player != null && !selected.isEmpty()
                && ChatPlayerFilter.matches(selected, player.id(), player.name());
    }

    public void toggle(Player player) {
        if (player == null) {
            return;
        }
        if (contains(player)) {
            // Removes every entry matching the player, so a UUID entry and a name entry for the
            // same player go at once.
            selected.removeIf(value -> ChatPlayerFilter.matches(List.of(value), player.id(), player.name()));
        } else {
            selected.add(player.id().toString());
        }
    }

    public void selectAll(Collection<Player> online) {
        if (online == null) {
            return;
        }
        for (Player player : online) {
            // Players already matched, even by a saved name, are skipped, so no second UUID entry
            // is added for them.
            if (!contains(player)) {
                selected.add(player.id().toString());
            }
        }
    }

    public void clear() {
        selected.clear();
    }

    public List<String> identifiers() {
        return List.copyOf(selected);
    }

    public long offlineCount(Collection<Player> online) {
        // Counts entries that match no online player; with a null collection every entry counts.
        return selected.stream()
                .filter(value -> online == null || online.stream().noneMatch(player ->
                        ChatPlayerFilter.matches(List.of(value), player.id(), player.name())))
                .count();
    }

    public record Player(UUID id, String name) {
        public Player {
            Objects.requireNonNull(id);
            name = name == null ? "" : name;
        }
    }
}
