/*
 * Port layout of a node that reads from several addressable targets (for example Display Link
 * streams). Each target offers ports; compose lists them per target, with the port id prefixed by
 * the target id ("target/port") and the label by the target label, or, when shared, lists the
 * ports once for whichever target is selected.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GraphTargetPortLayout {
    public record Port(String id, String label, String type) {}

    public record Target(String id, String label, List<Port> ports) {
        public Target {
            ports = List.copyOf(ports);
        }
    }

    /** The composed ports in order, and the port types by port id. */
    public record Layout(List<Port> ports, Map<String, String> types) {
        public Layout {
            ports = List.copyOf(ports);
            types = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(types));
        }
    }

    private GraphTargetPortLayout() {
    }

    public static Layout compose(List<Target> targets, boolean shared) {
        List<Port> ports = new ArrayList<>();
        Map<String, String> types = new LinkedHashMap<>();
        for (Target target : targets) {
            for (Port port : target.ports()) {
                Port composed = shared ? port
                        : new Port(target.id() + "/" + port.id(), target.label() + " " + port.label(), port.type());
                if (types.putIfAbsent(composed.id(), composed.type()) == null) ports.add(composed);
            }
        }
        return new Layout(ports, types);
    }
}
