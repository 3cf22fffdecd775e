/*
 * Builds the ray filter from a filter value plus an allowlist or blacklist mode. The mode comes
 * from either the stored node default or a dynamic filter_type input. retainLegacyInput keeps the
 * dynamic port entry in node data in step with graph edges. That entry in turn decides whether the
 * three-argument read trusts the live input or falls back to the stored text.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphInputDefaults;
import com.solraro.gadgetsandgizmos.lib.graph.GraphModel;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Collection;

import net.minecraft.nbt.CompoundTag;

/**
 * Compatibility handling for the legacy filter mode port, which stores the
 * allowlist/blacklist choice as a dynamic input.
 */
public final class GraphViewFilters {
    public static final String LEGACY_MODE_PORT = "filter_type";

    private GraphViewFilters() {
    }

    /** Uses the stored filter mode, defaulting to blacklist. */
    public static ViewRaycast.Filter read(CompoundTag data, GraphValue filterValue) {
        // Only "allowlist", in any case, selects allowlist mode. Any other stored text, or the
        // default when nothing is stored, counts as blacklist.
        return ViewRaycast.Filter.fromValue(
                filterValue,
                "allowlist".equalsIgnoreCase(GraphInputDefaults.text(data, LEGACY_MODE_PORT, "blacklist")));
    }

    /**
     * A supplied allowlist/blacklist value wins; without a dynamic mode input
     * any other value falls back to the stored mode.
     */
    public static ViewRaycast.Filter read(CompoundTag data, GraphValue filterValue, GraphValue filterTypeValue) {
        String mode = filterTypeValue.asString();
        // When the port is declared dynamic, its value is used even if unrecognised, which then
        // means blacklist. For example, "deny" yields blacklist rather than the stored mode.
        if (!data.getCompound("DynamicInputs").contains(LEGACY_MODE_PORT)
                && !"allowlist".equalsIgnoreCase(mode) && !"blacklist".equalsIgnoreCase(mode)) {
            mode = GraphInputDefaults.text(data, LEGACY_MODE_PORT, "blacklist");
        }
        return ViewRaycast.Filter.fromValue(filterValue, "allowlist".equalsIgnoreCase(mode));
    }

    /** Keeps the legacy mode input only while an edge is connected to it. */
    public static void retainLegacyInput(String nodeId, CompoundTag data, Collection<? extends GraphModel.Edge> edges) {
        // Connected means at least one edge ends at this node's filter_type port.
        boolean connected = edges.stream().anyMatch(edge -> nodeId.equals(edge.toNode())
                && LEGACY_MODE_PORT.equals(edge.toPort()));
        // The compound is written back below because getCompound returns a new empty tag when the
        // key is absent, so changes to it would otherwise be lost.
        var inputs = data.getCompound("DynamicInputs");
        if (connected) {
            inputs.putString(LEGACY_MODE_PORT, "string");
        } else {
            inputs.remove(LEGACY_MODE_PORT);
        }
        // An emptied DynamicInputs compound is dropped, so node data carries no empty entry.
        if (inputs.isEmpty()) {
            data.remove("DynamicInputs");
        } else {
            data.put("DynamicInputs", inputs);
        }
    }
}
