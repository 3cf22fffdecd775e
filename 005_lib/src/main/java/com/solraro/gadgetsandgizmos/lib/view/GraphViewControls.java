/*
 * Turns graph node inputs into view settings. apply parses mode and orientation, then pushes ray,
 * filter and aiming parameters through configure on every call. It records the control subset per
 * view in a weak map. Control settings are reapplied only when the graph's values change, and then
 * only the changed fields override the view's current state. Adjustments made elsewhere therefore
 * survive while the graph holds steady.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public final class GraphViewControls {
    /**
     * Last control command seen per view. Weak keys keep views dropped elsewhere from staying
     * referenced here.
     */
    private static final Map<GraphViewSource, ViewControlState> GRAPH_SETTINGS = new WeakHashMap<>();

    private GraphViewControls() {
    }

    /**
     * Declares the node's port names and value types. filter_type is absent because it is read as
     * the legacy dynamic input.
     */
    public static Map<String, String> inputs() {
        return GraphPortOrder.ports(
                "mode", "string",
                "orientation_mode", "string",
                "pan", "number",
                "tilt", "number",
                "fov", "number",
                "flashlight", "boolean",
                "auto_tracking", "boolean",
                "lock_target", "boolean",
                "max_ray_length", "number",
                "rays_per_second", "number",
                "filter", "any");
    }

    public static void apply(GraphViewSource view, CompoundTag data, Function<String, GraphValue> inputs) {
        ViewRig.Mode mode;
        // Input is uppercased before valueOf, so "manual" and "Manual" both parse. An unknown name
        // throws IllegalArgumentException and falls back to MANUAL.
        try {
            mode = ViewRig.Mode.valueOf(inputs.apply("mode").asString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            mode = ViewRig.Mode.MANUAL;
        }

        ViewRig.Orientation orientation;
        // Same fallback rule for orientation, defaulting to LOCAL.
        try {
            orientation = ViewRig.Orientation.valueOf(
                    inputs.apply("orientation_mode").asString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            orientation = ViewRig.Orientation.LOCAL;
        }

        boolean autoTracking = inputs.apply("auto_tracking").asBoolean();
        boolean lockTarget = inputs.apply("lock_target").asBoolean();
        view.configure(
                inputs.apply("max_ray_length").asNumber(),
                inputs.apply("rays_per_second").asNumber(),
                GraphViewFilters.read(data, inputs.apply("filter"), inputs.apply("filter_type")),
                mode,
                orientation,
                inputs.apply("pan").asNumber(),
                inputs.apply("tilt").asNumber(),
                autoTracking,
                lockTarget);

        var command = new ViewControlState(
                mode,
                inputs.apply("fov").asNumber(),
                inputs.apply("flashlight").asBoolean(),
                autoTracking,
                lockTarget);
        // The new command is stored before comparing, so the map always holds what the graph last
        // asked for.
        var previous = GRAPH_SETTINGS.put(view, command);
        // Identical graph input reapplies nothing, leaving changes made through other controls in
        // place.
        if (command.equals(previous)) {
            return;
        }

        var current = view.viewControlState();
        // On the first call the command applies whole. Afterwards each field keeps the view's
        // current value if the graph value did not change, and takes the graph value if it did.
        // Example: previous fov 70, command 70, current 50 keeps 50; a command of 90 sets 90.
        view.applyViewSettings(previous == null ? command : new ViewControlState(
                command.mode() == previous.mode() ? current.mode() : command.mode(),
                command.fov() == previous.fov() ? current.fov() : command.fov(),
                command.flashlight() == previous.flashlight() ? current.flashlight() : command.flashlight(),
                command.autoTracking() == previous.autoTracking() ? current.autoTracking() : command.autoTracking(),
                command.lockTarget() == previous.lockTarget() ? current.lockTarget() : command.lockTarget()));
    }
}
