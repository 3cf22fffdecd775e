/*
 * Adds and renames user-defined ports on script nodes, keeping the DynamicInputs/DynamicOutputs
 * type maps, the saved port order and the per-port settings consistent. Callers pass the side's
 * current port names as existing; that set decides name clashes and also forms the new order.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Dynamic typed ports for script nodes. */
public final class ScriptNodePorts {

    public static final List<String> TYPES = List.of("number", "boolean", "string", "list", "map", "any",
            "direction", "color", "target", "frequency", PlayerGraphValue.TYPE);

    private ScriptNodePorts() {
    }

    public static String add(CompoundTag data, boolean output, Set<String> existing) {
        return add(data, output, "any", existing);
    }

    /**
     * Every port is typed "any" whatever type was stored, so inferred port lists never carry the
     * declared type.
     */
    public static CompoundTag inferred(CompoundTag ports) {
        CompoundTag res = new CompoundTag();
        ports.getAllKeys().forEach(port -> res.putString(port, "any"));
        return res;
    }

    public static String add(CompoundTag data, boolean output, String type, Set<String> existing) {
        if (!TYPES.contains(type))
            throw new IllegalArgumentException("Unsupported script port type");
        // Both checks run before any write, so a rejected call leaves data untouched.
        if (existing.size() >= 64)
            throw new IllegalArgumentException("Scripts support at most 64 ports per side");
        Set<String> used = new LinkedHashSet<>(existing);
        String prefix = output ? "output" : "input";
        String port = prefix;
        // Names are tried as the prefix, then prefix_2, prefix_3 and so on; with existing {output,
        // output_2} the new port is output_3.
        for (int idx = 2; used.contains(port); idx++)
            port = prefix + "_" + idx;
        String key = output ? "DynamicOutputs" : "DynamicInputs";
        CompoundTag ports = data.getCompound(key);
        ports.putString(port, type);
        data.put(key, ports);
        // The new order is existing in its iteration order, with the new port appended last.
        List<String> order = new ArrayList<>(existing);
        order.add(port);
        GraphPortOrder.write(data, output ? "OutputOrder" : "InputOrder", order);
        return port;
    }

    public static boolean rename(CompoundTag data, String port, String requested, boolean output, Set<String> existing) {
        String name = requested == null ? "" : requested.strip();
        String key = output ? "DynamicOutputs" : "DynamicInputs";
        CompoundTag ports = data.getCompound(key);
        // Returns false with no change when the port is not dynamic, or when the stripped name is
        // blank, longer than 64, holds control characters, equals the old name or is already in
        // use.
        if (!ports.contains(port) || name.isBlank() || name.length() > 64 || name.chars().anyMatch(Character::isISOControl)
                || name.equals(port) || existing.contains(name)) return false;
        String type = ports.getString(port);
        ports.remove(port);
        ports.putString(name, type);
        data.put(key, ports);
        // Defaults and the side's labels move to the new key, so the renamed port keeps its
        // default value and label.
        for (String settings : List.of("Defaults", output ? "OutputLabels" : "InputLabels")) {
            CompoundTag vals = data.getCompound(settings);
            if (vals.contains(port)) {
                vals.put(name, vals.get(port).copy());
                vals.remove(port);
                data.put(settings, vals);
            }
        }
        GraphPortOrder.write(data, output ? "OutputOrder" : "InputOrder",
                existing.stream().map(val -> val.equals(port) ? name : val).toList());
        return true;
    }
}
