/*
 * Builds maps from port name to type for nodes whose ports change at runtime.
 * retainConnectedOutputs merges a fresh resolution with the previous ports, keeping those that
 * still have connections; it has a map form and a CompoundTag form. resolveInlinePorts adds ports
 * whose type is declared against a map-typed source port. The map results pass through
 * GraphPortOrder.copy.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class GraphDynamicPortSchema {

    public record InlinePort(String source, String type) {

    }

    private GraphDynamicPortSchema() {
    }

    public static Map<String, String> retainConnectedOutputs(Map<String, String> resolved, Map<String, String> previous, Collection<String> connectedPorts) {
        // Resolved entries always win; previous only fills connected ports that resolved lacks,
        // e.g. resolved {a:number}, previous {a:string, b:text}, connected {b} gives {a:number,
        // b:text}.
        var result = new LinkedHashMap<>(resolved);
        previous.forEach((port, type) -> {
            if (!connectedPorts.contains(port)) {
                return;
            }
            result.putIfAbsent(port, type);
        });
        return GraphPortOrder.copy(result);
    }

    public static CompoundTag retainConnectedOutputs(CompoundTag resolved, CompoundTag previous, Collection<String> connectedPorts) {
        // Null resolved yields an empty tag; resolved is copied so the caller's tag is left as it
        // was.
        var result = resolved == null ? new CompoundTag() : resolved.copy();
        if (previous == null || connectedPorts == null) {
            return result;
        }
        for (var port : connectedPorts) {
            if (port == null || !previous.contains(port) || result.contains(port)) {
                continue;
            }
            // Port types are read back as string tags from the previous tag.
            result.putString(port, previous.getString(port));
        }
        return result;
    }

    // Repeats until no new port is added, so inline ports may depend on other inline ports.
    public static Map<String, String> resolveInlinePorts(Map<String, String> base,
                                                         Map<String, InlinePort> fields) {
        // The loop ends because each pass either adds a port not yet in res or changes nothing, so
        // it runs at most fields.size() + 1 passes.
        var res = new LinkedHashMap<>(base);
        var changed = true;
        while (changed) {
            changed = false;
            for (var entry : fields.entrySet()) {
                var port = entry.getKey();
                var field = entry.getValue();
                // Ports already present, including every base port, are never overwritten.
                if (port == null || port.isBlank() || field == null || res.containsKey(port)) {
                    continue;
                }
                // The source must already be in res with a type PlayerGraphValue.isMapType
                // accepts, and a port cannot be its own source; a port whose source is added later
                // in the same pass is picked up on the next pass.
                if (field.source() == null || field.source().isBlank() || port.equals(field.source())
                        || !PlayerGraphValue.isMapType(res.get(field.source()))) {
                    continue;
                }
                // Ports with a blank type or the exec type are never added.
                if (field.type() == null || field.type().isBlank() || "exec".equals(field.type())) {
                    continue;
                }
                res.put(port, field.type());
                changed = true;
            }
        }
        return GraphPortOrder.copy(res);
    }
}
