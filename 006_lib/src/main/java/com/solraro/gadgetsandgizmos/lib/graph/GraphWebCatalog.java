/*
 * Builds the JSON entry a web graph editor receives for one node definition: identity and
 * category, color as hex, base and resolved port maps, default data converted from NBT, and a
 * property list typed from those defaults. The defaults are copied and stamped with input and
 * output order lists before conversion, so the editor sees ports in the maps' iteration order.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;

/** Shared definition and metadata serialization for web graph editors. */
public final class GraphWebCatalog {
    private GraphWebCatalog() {
    }

    /** Build the catalog entry for a node definition with its resolved ports and default data. */
    public static JsonObject node(GraphNodeDefinition definition, String name, String categoryName,
                                  int color, CompoundTag defaults, Map<String, String> inputs,
                                  Map<String, String> outputs) {
        var node = new JsonObject();
        node.addProperty("id", definition.id());
        node.addProperty("name", name);
        node.addProperty("category", definition.category());
        node.addProperty("categoryName", categoryName);
        // Masking keeps the low 24 bits and drops any alpha, then formats six upper-case hex
        // digits: 0xFF12AB34 becomes "#12AB34".
        node.addProperty("color", String.format(Locale.ROOT, "#%06X", color & 0xffffff));
        node.addProperty("stateful", definition.stateful());
        node.add("baseInputs", ports(definition.inputs()));
        node.add("baseOutputs", ports(definition.outputs()));
        node.add("inputs", ports(inputs));
        node.add("outputs", ports(outputs));
        // Works on a copy so that writing the order lists does not change the caller's defaults.
        var data = defaults.copy();
        GraphPortOrder.write(data, GraphPortOrder.INPUT_ORDER, inputs.keySet());
        GraphPortOrder.write(data, GraphPortOrder.OUTPUT_ORDER, outputs.keySet());
        node.add("defaultData", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, data));

        var properties = new JsonObject();
        // The order lists written above are list tags and fail the type check, so only string and
        // numeric entries become editable properties.
        for (var key : data.getAllKeys()) {
            var tag = data.get(key);
            if (!(tag instanceof StringTag) && !(tag instanceof NumericTag))
                continue;
            var property = new JsonObject();
            // ByteTag is tested before NumericTag because it is a numeric tag; every byte is
            // presented as a boolean.
            property.addProperty("type", tag instanceof ByteTag ? "boolean"
                    : tag instanceof NumericTag ? "number" : "string");
            properties.add(key, property);
        }
        node.add("properties", properties);
        return node;
    }

    /**
     * Maps each port name to its type string, in the map's iteration order.
     */
    public static JsonObject ports(Map<String, String> ports) {
        var json = new JsonObject();
        ports.forEach(json::addProperty);
        return json;
    }
}
