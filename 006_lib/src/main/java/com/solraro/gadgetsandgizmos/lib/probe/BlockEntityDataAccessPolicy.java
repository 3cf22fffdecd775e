package com.solraro.gadgetsandgizmos.lib.probe;

import java.util.Locale;
import java.util.Set;

/**
 * Which block entity data ports graphs may not write: those that would change item contents (an
 * inventory's stacks, slots or counts), which must move through the inventory code instead of a
 * data write. A port counts when a word of its name (split at non-letters and camel-case humps),
 * or its type, names items.
 */
public final class BlockEntityDataAccessPolicy {
    private static final Set<String> ITEM_WORDS = Set.of("item", "items", "stack", "stacks", "slot", "slots", "inventory", "contents");

    private BlockEntityDataAccessPolicy() {
    }

    public static boolean isItemContentMutation(String port) {
        if (port == null) return false;
        for (String word : port.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (ITEM_WORDS.contains(word)) return true;
        }
        return false;
    }

    public static boolean isItemContentMutation(String port, String type) {
        return isItemContentMutation(port) || type != null && ITEM_WORDS.contains(type.strip().toLowerCase(Locale.ROOT));
    }
}
