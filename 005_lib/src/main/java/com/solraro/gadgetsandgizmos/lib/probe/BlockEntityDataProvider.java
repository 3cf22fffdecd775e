package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.List;
import java.util.Map;

/**
 * A block entity (or a part of one) that offers its own data ports to graphs and scripts: the
 * readable and writable port types by id, the allowed options of choice ports, and a revision that
 * changes whenever that set of ports changes.
 */
public interface BlockEntityDataProvider {
    /** Readable ports: id to value type ("number", "string", "boolean", "list", ...). */
    Map<String, String> graphReadableData();

    /** Writable ports: id to value type; none by default. */
    default Map<String, String> graphWritableData() {
        return Map.of();
    }

    /** For writable ports that take one of a set of values: id to the allowed values. */
    default Map<String, List<String>> graphWritableOptions() {
        return Map.of();
    }

    /** Changes whenever the ports change. */
    default long graphDataSchemaRevision() {
        return 0L;
    }

    /** The current value of a readable port, or null for an unknown one. */
    GraphValue readGraphValue(String name);

    /** Writes a port; true when the value was taken. */
    default boolean writeGraphValue(String name, GraphValue value) {
        return false;
    }

    /** Writes several ports in the map's order; true when any was taken. */
    default boolean writeGraphValues(Map<String, GraphValue> values) {
        boolean changed = false;
        for (Map.Entry<String, GraphValue> entry : values.entrySet()) changed |= writeGraphValue(entry.getKey(), entry.getValue());
        return changed;
    }
}
