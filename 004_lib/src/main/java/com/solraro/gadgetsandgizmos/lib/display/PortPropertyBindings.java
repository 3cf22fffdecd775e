/*
 * Edits a map from property names to port labels without changing the caller's map. Each change
 * copies into a new LinkedHashMap, which keeps insertion order, and returns that copy. Because the
 * values are ports, one port can feed several properties, but each property has at most one port.
 * assignProperty edits by property and assign edits by port.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Maps displayed property names to the port labels that feed them. */
public final class PortPropertyBindings {
    private PortPropertyBindings() {}

    /** Adds, replaces, or clears exactly one selected property binding. */
    public static Map<String, String> assignProperty(Map<String, String> bindings, String property, String port) {
        if (property == null || property.isBlank()) throw new IllegalArgumentException("Binding property must not be blank");
        // Putting a property that is already present keeps its original position in the copy.
        Map<String, String> result = new LinkedHashMap<>(bindings);
        if (port == null || port.isBlank()) result.remove(property);
        else result.put(property, port);
        return result;
    }

    /** Returns the property names bound to the supplied port, in binding order. */
    public static List<String> properties(Map<String, String> bindings, String port) {
        if (port == null || port.isBlank()) return List.of();
        return bindings.entrySet().stream().filter(entry -> port.equals(entry.getValue())).map(Map.Entry::getKey).toList();
    }

    /** Assigns one display property to a port, replacing any properties previously bound to it. */
    public static Map<String, String> assign(Map<String, String> bindings, String port, String property) {
        if (port == null || port.isBlank()) throw new IllegalArgumentException("Binding port must not be blank");
        Map<String, String> result = new LinkedHashMap<>(bindings);
        // Example: {a=p1, b=p1, c=p2} with assign(p1, d) becomes {c=p2, d=p1}. A blank property
        // only unbinds the port.
        result.entrySet().removeIf(entry -> port.equals(entry.getValue()));
        if (property != null && !property.isBlank()) result.put(property, port);
        return result;
    }
}
