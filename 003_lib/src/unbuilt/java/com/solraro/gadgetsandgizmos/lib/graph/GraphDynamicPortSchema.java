/*
 * Works out which output ports a node with dynamic ports should expose. It keeps previously saved
 * outputs that still have connections, in either a Map form or an NBT form, and adds inline
 * outputs derived from map-typed outputs. The Map-based results are passed through
 * GraphPortOrder.copy before they are returned.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/** Shared dynamic-port schema rules. */
public final class GraphDynamicPortSchema {
    private GraphDynamicPortSchema() {}

    public static Map<String, String> retainConnectedOutputs(
            Map<String, String> resolvedOutputs,
            Map<String, String> restoredOutputs,
            Collection<String> connectedPorts) {
        Map<String, String> outputs = new LinkedHashMap<>(resolvedOutputs);
        // Restored outputs are added only when still connected, and putIfAbsent keeps the resolved
        // type whenever both maps name the port.
        restoredOutputs.forEach((output, type) -> {
            if (connectedPorts.contains(output)) outputs.putIfAbsent(output, type);
        });
        return GraphPortOrder.copy(outputs);
    }

    public static CompoundTag retainConnectedOutputs(
            CompoundTag resolvedOutputs,
            CompoundTag restoredOutputs,
            Collection<String> connectedPorts) {
        // Nulls are accepted here: a null resolved tag starts empty, and a null restored tag or
        // port list returns the resolved outputs unchanged.
        CompoundTag outputs =
                resolvedOutputs == null ? new CompoundTag() : resolvedOutputs.copy();
        if (restoredOutputs == null || connectedPorts == null) return outputs;
        // This loop runs in the order of the connected ports, unlike the Map overload, which runs
        // in the order of the restored outputs.
        for (String output : connectedPorts) {
            if (output != null && restoredOutputs.contains(output) && !outputs.contains(output)) {
                outputs.putString(output, restoredOutputs.getString(output));
            }
        }
        return outputs;
    }

    public static Map<String, String> resolveInlinePorts(
            Map<String, String> explicitOutputs,
            Map<String, InlinePort> inlinePorts) {
        Map<String, String> outputs = new LinkedHashMap<>(explicitOutputs);
        boolean changed;
        // The loop repeats until a pass adds nothing, because an added map-typed inline output can
        // be the source of another. With data=map, inner=(data, map) and leaf=(inner, string),
        // leaf may wait for a later pass. The loop ends because each changing pass adds a new key.
        do {
            changed = false;
            for (Map.Entry<String, InlinePort> entry : inlinePorts.entrySet()) {
                String outputName = entry.getKey();
                InlinePort inline = entry.getValue();
                // An inline port is skipped if its name is blank or already taken, if it names
                // itself, if its source is not yet a "map" output, or if its type is blank or
                // "exec".
                if (outputName == null || outputName.isBlank()
                        || inline == null
                        || outputs.containsKey(outputName)
                        || inline.source() == null || inline.source().isBlank()
                        || outputName.equals(inline.source())
                        || !"map".equals(outputs.get(inline.source()))
                        || inline.type() == null || inline.type().isBlank()
                        || "exec".equals(inline.type())) continue;
                outputs.put(outputName, inline.type());
                changed = true;
            }
        } while (changed);
        return GraphPortOrder.copy(outputs);
    }

    /**
     * The source is the name of the map output it reads from, and the type is the type of the port
     * it produces.
     */
    public record InlinePort(String source, String type) {}
}
