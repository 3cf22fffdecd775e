/*
 * Merges several maps into one. A key whose values differ between the maps is dropped. Entries
 * from the legacy map are applied last, so they override merged values and can bring a dropped key
 * back.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GraphSharedState {
    private GraphSharedState() {}

    public static <V> Map<String, V> mergeLegacy(Map<String, V> legacy,
            Collection<? extends Map<String, V>> vms) {
        Map<String, V> merged = new LinkedHashMap<>();
        Set<String> conflicting = new HashSet<>();
        for (Map<String, V> vm : vms) vm.forEach((key, value) -> {
            if (merged.containsKey(key) && !Objects.equals(merged.get(key), value)) conflicting
                    .add(key);
            else merged.put(key, value);
        });
        // Conflicting keys are removed only after every map has been read, so a later equal value
        // cannot revive them. For example, {a=1} and {a=2} give no a unless legacy supplies it.
        conflicting.forEach(merged::remove);
        merged.putAll(legacy);
        return merged;
    }
}
