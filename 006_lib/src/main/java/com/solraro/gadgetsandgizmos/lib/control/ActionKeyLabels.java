/*
 * Maps action ids to suppliers of their key label in a concurrent process-wide table. Labels are
 * fetched each time text is built, so they follow the current binding. hint passes the labels as
 * translation arguments in the order the actions are given.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Resolves registered action IDs to their current key label. */
public final class ActionKeyLabels {
    private static final Map<String, Supplier<Component>> LABELS = new ConcurrentHashMap<>();

    private ActionKeyLabels() {
    }

    public static void register(String action, Supplier<Component> label) {
        // Registering the same id twice throws rather than replacing the first supplier.
        if (LABELS.putIfAbsent(action, label) != null) {
            throw new IllegalArgumentException("Duplicate action key label: " + action);
        }
    }

    public static Component label(String action) {
        Supplier<Component> label = LABELS.get(action);
        // An unregistered id shows the unknown-key text instead of failing.
        return label == null ? Component.translatable("key.keyboard.unknown") : label.get();
    }

    public static Component hint(String translationKey, String... actions) {
        Object[] labels = new Object[actions.length];
        for (int i = 0; i < actions.length; i++) labels[i] = label(actions[i]);
        return Component.translatable(translationKey, labels);
    }
}
