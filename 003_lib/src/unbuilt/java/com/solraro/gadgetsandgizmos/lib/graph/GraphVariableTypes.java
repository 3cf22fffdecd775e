/*
 * Lists and converts graph variable types, and wraps their values in NBT. The option list merges
 * built-in types with every type the registry's node definitions use. graphType and storageType
 * collapse the detailed types to the ones used at run time and in storage. Default and stored
 * values are read and written through a "Value" field inside a payload tag.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class GraphVariableTypes {
    private static final List<String> BASE_OPTIONS = List.of(
            "boolean", "integer", "float", "string", "direction", "frequency",
            "target", "list", "map", "color", "any");

    private GraphVariableTypes() {}

    public static List<String> options(GraphNodeRegistry registry) {
        // LinkedHashSet keeps the built-in types first and drops repeats from the definitions.
        LinkedHashSet<String> options = new LinkedHashSet<>(BASE_OPTIONS);
        for (GraphNodeDefinition definition : registry.definitions()) {
            options.addAll(definition.inputs().values());
            options.addAll(definition.outputs().values());
        }
        // "number" is hidden because normalize maps it to "float".
        options.removeIf(option -> option == null || option.isBlank()
                || "exec".equals(option) || "number".equals(option));
        return List.copyOf(options);
    }

    public static String normalize(String type, Collection<String> options) {
        if ("number".equals(type)) return "float";
        // Unknown and null types fall back to "boolean".
        return type != null && options.contains(type) ? type : "boolean";
    }

    public static String graphType(String type) {
        return "integer".equals(type) || "float".equals(type) ? "number" : type;
    }

    public static String storageType(String type) {
        return "color".equals(type) ? "number" : graphType(type);
    }

    public static Object defaultInput(String type) {
        return switch (graphType(type)) {
            case "boolean" -> false;
            // "color" is matched directly because graphType leaves it unchanged. A null type makes
            // the switch throw NullPointerException.
            case "number", "color" -> 0D;
            case "string", "direction", "any" -> "";
            // "target", "list", "map", "frequency" and unmatched types all default to an empty
            // compound.
            default -> new CompoundTag();
        };
    }

    public static Object inputValue(String type, CompoundTag tag) {
        return switch (graphType(type)) {
            case "boolean" -> tag.getBoolean("Value");
            case "number", "color" -> tag.getDouble("Value");
            case "string", "direction" -> tag.getString("Value");
            // Here "any" falls to the default and returns a copy of the whole tag, not its
            // "Value".
            default -> tag.copy();
        };
    }

    public static CompoundTag valueTag(String type, Object value) {
        CompoundTag payload = new CompoundTag();
        if (value instanceof CompoundTag tag) payload = tag.copy();
        else if (value instanceof Boolean bool) payload.putBoolean("Value", bool);
        else if (value instanceof Number number) payload.putDouble("Value",
                number.doubleValue());
        else payload.putString("Value", value == null ? "" : String.valueOf(value));
        String valueType = storageType(type);
        // For "any", the stored type is taken from the value's runtime class. For example,
        // valueTag("integer", 3) gives Type "number" with Payload {Value: 3.0}, and
        // valueTag("any", "x") gives Type "string".
        if ("any".equals(valueType)) valueType = value instanceof Boolean
                ? "boolean"
                : value instanceof Number ? "number" : value instanceof CompoundTag
                        ? "any"
                        : "string";
        CompoundTag result = new CompoundTag();
        result.putString("Type", valueType);
        result.put("Payload", payload);
        return result;
    }

    public static void putOptions(CompoundTag tag, Collection<String> options) {
        // getCompound gives an empty tag when none is present, so the put below is needed to
        // attach it.
        CompoundTag optionMap = tag.getCompound("InputOptions");
        ListTag values = new ListTag();
        options.forEach(option -> values
                .add(StringTag.valueOf(option)));
        optionMap.put("type", values);
        tag.put("InputOptions", optionMap);
    }
}
