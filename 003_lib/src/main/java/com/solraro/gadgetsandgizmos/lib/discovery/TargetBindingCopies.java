/*
 * Merges two collections of bindings into one immutable list with at most one entry per key, with
 * current entries first and incoming ones after. Null collections and null elements are skipped,
 * and a null key or a null conflict result throws.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Function;

/** Applies identity conflict rules when merging target bindings. */
public final class TargetBindingCopies {
    private TargetBindingCopies() {}

    public static <T, K> List<T> merge(
            Collection<T> current,
            Collection<T> incoming,
            Function<T, K> keyOf,
            BinaryOperator<T> resolveConflict
    ) {
        Objects.requireNonNull(keyOf);
        Objects.requireNonNull(resolveConflict);
        LinkedHashMap<K, T> bindings = new LinkedHashMap<>();
        append(bindings, current, keyOf, resolveConflict);
        append(bindings, incoming, keyOf, resolveConflict);
        return List.copyOf(bindings.values());
    }

    private static <T, K> void append(
            LinkedHashMap<K, T> bindings,
            Collection<T> values,
            Function<T, K> keyOf,
            BinaryOperator<T> resolveConflict
    ) {
        if (values == null) return;
        for (T value : values) {
            if (value == null) continue;
            K key = Objects.requireNonNull(keyOf.apply(value));
            // On a repeated key, the resolver gets the earlier and the later value, and its result
            // replaces the entry in the key's original slot. For example, current [a1] and
            // incoming [a2, b1] with resolver (x, y) -> y gives [a2, b1].
            bindings.merge(key, value, (current, incoming) ->
                    Objects.requireNonNull(resolveConflict.apply(current, incoming)));
        }
    }
}
