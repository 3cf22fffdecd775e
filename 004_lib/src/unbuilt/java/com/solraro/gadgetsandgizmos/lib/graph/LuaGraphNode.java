/*
 * Describes the Lua script node: its fixed ports, its full port list including user-added dynamic
 * and exec ports, and the checks a node's data must pass. ports builds on ScriptNodePorts.inferred
 * and GraphPortOrder. validation calls ports, so its per-side limit counts the same list the node
 * shows.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.script.ScriptExecPorts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class LuaGraphNode {

    public static final String SOURCE = "LuaSource";
    public static final String INSTANCE = "cc_tweaked_instance";
    public static final String DEFAULT_SOURCE = "outputs.result = inputs.value\n";

    private LuaGraphNode() {
    }

    public static GraphNodeDefinition definition(String namespace) {
        return new GraphNodeDefinition(ResourceLocation.fromNamespaceAndPath(namespace, "lua").toString(), "async",
                GraphPortOrder.ports("name", "string"), GraphPortOrder.ports("valid", "boolean", "error", "string",
                "busy", "boolean", INSTANCE, "target"), true);
    }

    /**
     * Built in three steps. Fixed ports are merged with dynamic ports, all typed "any", under the
     * saved order. Exec ports are then added in sorted name order without replacing a name already
     * present. Finally the whole map is reordered by the saved order once more, so exec ports can
     * take their stored place.
     */
    public static Map<String, String> ports(CompoundTag data, boolean output) {
        Map<String, String> base = output ? GraphPortOrder.ports("valid", "boolean", "error", "string",
                "busy", "boolean", INSTANCE, "target")
                : GraphPortOrder.ports("name", "string");
        LinkedHashMap<String, String> ports = new LinkedHashMap<>(GraphPortOrder.merge(base,
                ScriptNodePorts.inferred(data.getCompound(output ? "DynamicOutputs" : "DynamicInputs")),
                GraphPortOrder.read(data, output ? "OutputOrder" : "InputOrder")));
        CompoundTag execution = data.getCompound(output ? "LuaExecOutputs" : "LuaExecInputs");
        for (String name : new TreeSet<>(execution.getAllKeys()))
            ports.putIfAbsent(name, "exec");
        return GraphPortOrder.ordered(ports, GraphPortOrder.read(data, output ? "OutputOrder" : "InputOrder"));
    }

    public static String validation(CompoundTag data) {
        if (data.getString(SOURCE).length() > 32768)
            return "Script exceeds 32768 characters";
        for (boolean output : List.of(false, true)) {
            CompoundTag ports = data.getCompound(output ? "DynamicOutputs" : "DynamicInputs");
            // The cap leaves room for the fixed ports, one input and four outputs: inputs allow 63
            // dynamic entries and outputs 60, so 61 dynamic outputs fail here.
            if (ports.size() > 64 - (output ? 4 : 1))
                return "Scripts support at most 64 ports per side";
            for (String port : ports.getAllKeys()) {
                if (port.isBlank() || port.length() > 64 || port.chars().anyMatch(Character::isISOControl))
                    return "Invalid script port name";
                if ((output ? Set.of("valid", "error", "busy", INSTANCE) : Set.of("name")).contains(port))
                    return "Script port '" + port + "' is reserved";
                if (!ScriptNodePorts.TYPES.contains(ports.getString(port)))
                    return "Unsupported type for script port '" + port + "'";
            }
            // Counted again after exec ports are merged in, since they share the 64-port limit
            // with dynamic and fixed ports.
            if (ports(data, output).size() > 64)
                return "Scripts support at most 64 ports per side";
        }
        // Exec port names from both sides are passed along with the dynamic names, so
        // ScriptExecPorts.validate checks them together; its return value becomes the result.
        return ScriptExecPorts.validate(new ScriptExecPorts.Ports(
                List.copyOf(data.getCompound("LuaExecInputs").getAllKeys()),
                List.copyOf(data.getCompound("LuaExecOutputs").getAllKeys())),
                data.getCompound("DynamicInputs").getAllKeys(), data.getCompound("DynamicOutputs").getAllKeys());
    }
}
