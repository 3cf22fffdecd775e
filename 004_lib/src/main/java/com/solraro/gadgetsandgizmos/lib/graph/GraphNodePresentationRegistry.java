/*
 * How the editor presents node types: per node type, the default input values, the sections that
 * group its ports, and the choices offered for its inputs.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GraphNodePresentationRegistry {
    /** A titled group of ports shown together. */
    public record Section(String id, String label, List<String> ports) {
        public Section {
            ports = List.copyOf(ports);
        }
    }

    /** Default input values, port sections and input choices of one node type. */
    public record Presentation(Map<String, GraphValue> defaults, List<Section> sections, Map<String, List<String>> options) {
        public Presentation {
            defaults = Map.copyOf(defaults);
            sections = List.copyOf(sections);
            options = Map.copyOf(options);
        }
    }

    private final Map<String, Presentation> presentations = new ConcurrentHashMap<>();

    public void register(String type, Presentation presentation) {
        presentations.put(type, presentation);
    }

    /** The presentation of a node type, or null when none is registered. */
    public Presentation get(String type) {
        return presentations.get(type);
    }
}
