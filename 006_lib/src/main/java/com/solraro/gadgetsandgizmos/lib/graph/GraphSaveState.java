package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Helpers for preparing graph state before it is saved. */
public final class GraphSaveState {
    private GraphSaveState() {
    }

    /** Replace saved values with copies of live values for keys that exist in both maps. */
    public static <V> void mergeVariables(Map<String, V> live, Map<String, V> saved,
                                          UnaryOperator<V> copy) {
        // Live-only keys are not added, and saved-only keys keep their value. Values taken from
        // live pass through copy.
        saved.replaceAll((key, val) -> live.containsKey(key) ? copy.apply(live.get(key)) : val);
    }

    /** Copy only the entries whose keys pass the filter. */
    public static <V> Map<String, V> retain(Map<String, V> values, Predicate<String> keep,
                                            UnaryOperator<V> copy) {
        // The result is a new mutable map in source iteration order.
        Map<String, V> retained = new LinkedHashMap<>();
        values.forEach((key, val) -> {
            if (keep.test(key))
                retained.put(key, copy.apply(val));
        });
        return retained;
    }
}
