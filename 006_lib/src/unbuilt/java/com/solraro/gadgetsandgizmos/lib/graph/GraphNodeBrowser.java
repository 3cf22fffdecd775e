/*
 * Helpers for listing nodes, one testing whether a node has an exec output but no exec input, one
 * ordering categories.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class GraphNodeBrowser {
    private GraphNodeBrowser() { }

    public static boolean standaloneExecutionSource(Map<String, String> inputs, Map<String, String> outputs) {
        return !inputs.containsValue("exec") && outputs.containsValue("exec");
    }

    /**
     * Available preferred categories come first in preferred order. The rest are sorted
     * case-insensitively by label, then by raw name. Preferred [Logic, Math] with available [math,
     * Math, Text, array] and label as identity gives [Math, array, math, Text]. Duplicates are
     * dropped, and a null category or label throws.
     */
    public static List<String> categories(Collection<String> preferred, Collection<String> available, Function<String, String> label) {
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (String category : preferred) if (available.contains(category)) ordered.add(category);
        List<String> remaining = new ArrayList<>(new LinkedHashSet<>(available));
        remaining.removeAll(ordered);
        remaining.sort(Comparator.comparing(label, String.CASE_INSENSITIVE_ORDER).thenComparing(Function.identity()));
        ordered.addAll(remaining);
        return List.copyOf(ordered);
    }
}
