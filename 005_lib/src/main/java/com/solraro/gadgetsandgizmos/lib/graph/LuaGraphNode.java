/*
 * Describes the Lua script graph node: its fixed definition, its port layout built from stored
 * dynamic, execution and order data, and the validation of the script and its ports.
 * ValidationCache wraps validation, so repeated checks of unchanged node data return the earlier
 * message without validating again.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.script.ScriptExecPorts;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPorts;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

	// Reuses the last validation result while the source and the port schema
	// are unchanged.
	public static final class ValidationCache {
		private String source;
		private String result;
		private CompoundTag schema;

		public String validate(CompoundTag data) {
			String next = data.getString(SOURCE);
			// schema starts null, so the first call always validates; after that, every key in
			// ScriptPorts.KEYS must equal the snapshot for the cached result to be reused.
			boolean same = schema != null && next.equals(source);
			if (same) {
				for (String key : ScriptPorts.KEYS) {
					if (!Objects.equals(data.get(key), schema.get(key))) {
						same = false;
						break;
					}
				}
			}
			if (same) return result;
			source = next;
			schema = ScriptPorts.snapshot(data);
			result = validation(data);
			return result;
		}
	}

	public static GraphNodeDefinition definition(String namespace) {
		return new GraphNodeDefinition(
			ResourceLocation.fromNamespaceAndPath(namespace, "lua").toString(), "async",
			GraphPortOrder.ports("name", "string"),
			GraphPortOrder.ports("valid", "boolean", "error", "string", "busy", "boolean",
				INSTANCE, "target"), true);
	}

	public static Map<String, String> ports(CompoundTag data, boolean output) {
		// The fixed ports form the base, and the inferred dynamic ports are merged into it
		// together with the stored order list for that side.
		Map<String, String> base = output
			? GraphPortOrder.ports("valid", "boolean", "error", "string", "busy", "boolean",
			INSTANCE, "target") : GraphPortOrder.ports("name", "string");
		LinkedHashMap<String, String> ports = new LinkedHashMap<>(GraphPortOrder.merge(base,
			ScriptNodePorts.inferred(data.getCompound(output ? "DynamicOutputs" : "DynamicInputs")),
			GraphPortOrder.read(data, output ? "OutputOrder" : "InputOrder")));
		// Execution ports not already present are added as "exec" ports, in name order.
		CompoundTag execution = data.getCompound(output ? "LuaExecOutputs" : "LuaExecInputs");
		new TreeSet<>(execution.getAllKeys()).forEach(name -> ports.putIfAbsent(name, "exec"));
		// Ordering runs again so that the added exec ports also follow the stored order.
		return GraphPortOrder.ordered(ports, GraphPortOrder.read(data, output ? "OutputOrder" : "InputOrder"));
	}

	public static String validation(CompoundTag data) {
		// Checks run in order and the first failure's message is returned; the limit counts
		// characters, not bytes.
		if (data.getString(SOURCE).length() > 32768) return "Script exceeds 32768 characters";
		for (boolean output : List.of(false, true)) {
			CompoundTag ports = data.getCompound(output ? "DynamicOutputs" : "DynamicInputs");
			// The fixed ports share the limit of 64: outputs reserve 4, so 60 dynamic outputs pass
			// and 61 fail, while inputs reserve 1 and allow 63.
			if (ports.size() > 64 - (output ? 4 : 1)) return "Scripts support at most 64 ports per side";
			for (String port : ports.getAllKeys()) {
				if (port.isBlank() || port.length() > 64 || port.chars().anyMatch(Character::isISOControl)) {
					return "Invalid script port name";
				}
				if ((output ? Set.of("valid", "error", "busy", INSTANCE) : Set.of("name"))
					.contains(port)) return "Script port '" + port + "' is reserved";
				if (!ScriptNodePorts.TYPES.contains(ports.getString(port))) {
					return "Unsupported type for script port '" + port + "'";
				}
			}
			// Execution-only ports also count toward the per-side port limit.
			int count = ports.size() + (output ? 4 : 1);
			CompoundTag execution = data.getCompound(output ? "LuaExecOutputs" : "LuaExecInputs");
			for (String port : execution.getAllKeys()) {
				// Names that are already dynamic ports or reserved fixed ports are not counted
				// twice; 58 dynamic outputs plus 3 new exec-only outputs give 58 + 4 + 3 = 65,
				// which fails.
				if (!ports.contains(port) && !(output ? Set.of("valid", "error", "busy", INSTANCE)
					: Set.of("name")).contains(port)) count++;
			}
			if (count > 64) return "Scripts support at most 64 ports per side";
		}
		// Once the limits pass, the result comes from ScriptExecPorts.validate over both exec port
		// lists and the dynamic port names.
		return ScriptExecPorts.validate(new ScriptExecPorts.Ports(List.copyOf(data.getCompound("LuaExecInputs").getAllKeys()),
			List.copyOf(data.getCompound("LuaExecOutputs").getAllKeys())),
			data.getCompound("DynamicInputs").getAllKeys(), data.getCompound("DynamicOutputs").getAllKeys());
	}
}
