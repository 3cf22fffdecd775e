package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Shared authoritative-mirror policy for live graph state. */
public final class GraphValueMirrors {
    private GraphValueMirrors() {
    }

    /** Use the live value when it exists and is authoritative, otherwise the fallback. */
    public static <V> V sample(Map<String, V> live, String key,
                               Predicate<String> authoritative, Supplier<V> fallback) {
        // A present but non-authoritative key still takes the fallback; the supplier runs only in
        // that case.
        if (live.containsKey(key) && authoritative.test(key))
            return live.get(key);
        return fallback.get();
    }

    /** Overlay sampled values on live ones, except where the live value is authoritative. */
    public static <V> Map<String, V> merge(Map<String, V> live, Map<String, V> sampled,
                                           Predicate<String> authoritative) {
        // Keys only in live are kept. The result is a new mutable map, and live itself is not
        // modified.
        Map<String, V> merged = new LinkedHashMap<>(live);
        sampled.forEach((key, val) -> {
            if (!live.containsKey(key) || !authoritative.test(key))
                merged.put(key, val);
        });
        return merged;
    }
}
