/*
 * Defines which types a graph variable may be declared as and converts variable values to and from
 * the NBT form stored on nodes. Variable types are finer than graph types: "integer" and "float"
 * both travel as "number", and "color" is stored as "number" but defaulted and read like a number
 * under its own name. valueTag writes a {Type, Payload} compound with the scalar under "Value",
 * and inputValue reads a payload back.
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
            "boolean", "integer", "float", "string", "direction", "frequency", "target",
            "list", "map", "player", "color", "any"
    );

    private GraphVariableTypes() {
    }

    public static List<String> options(final GraphNodeRegistry registry) {
        // LinkedHashSet puts the base types first, then types from registered node inputs and
        // outputs in definition order, with no duplicates. "exec" and "number" are removed, since
        // a number variable is offered as "integer" or "float".
        final LinkedHashSet<String> options = new LinkedHashSet<>(BASE_OPTIONS);
        for (final var definition : registry.definitions()) {
            options.addAll(definition.inputs().values());
            options.addAll(definition.outputs().values());
        }
        options.removeIf(type -> type == null || type.isBlank()
                || "exec".equals(type) || "number".equals(type));
        return List.copyOf(options);
    }

    public static String normalize(final String requested, final Collection<String> options) {
        // A "number" request maps to "float", and a null or unlisted request falls back to
        // "boolean".
        if ("number".equals(requested)) {
            return "float";
        }
        return requested != null && options.contains(requested) ? requested : "boolean";
    }

    public static String graphType(final String type) {
        // "integer" and "float" become "number", and every other name, "color" included, passes
        // through unchanged, which is why the switches below list "color" themselves.
        return "integer".equals(type) || "float".equals(type) ? "number" : type;
    }

    public static String storageType(final String type) {
        return "color".equals(type) ? "number" : graphType(type);
    }

    public static Object defaultInput(final String type) {
        return switch (graphType(type)) {
            case "boolean" -> false;
            case "number", "color" -> 0.0;
            case "string", "direction", "any" -> "";
            // Types with no case here, such as target, list, map or player, default to an empty
            // compound.
            default -> new CompoundTag();
        };
    }

    public static Object inputValue(final String type, final CompoundTag value) {
        return switch (graphType(type)) {
            // Missing keys read as NBT's defaults (false, 0.0, ""). Types with no case, "any"
            // included, return a copy of the whole payload instead of its Value.
            case "boolean" -> value.getBoolean("Value");
            case "number", "color" -> value.getDouble("Value");
            case "string", "direction" -> value.getString("Value");
            default -> value.copy();
        };
    }

    public static CompoundTag valueTag(final String type, final Object value) {
        var payload = new CompoundTag();
        // A CompoundTag value replaces the payload wholesale, and any other value goes under
        // "Value", with null stored as "".
        if (value instanceof CompoundTag tag) {
            payload = tag.copy();
        } else if (value instanceof Boolean bool) {
            payload.putBoolean("Value", bool);
        } else if (value instanceof Number number) {
            payload.putDouble("Value", number.doubleValue());
        } else {
            payload.putString("Value", value == null ? "" : String.valueOf(value));
        }

        var storedType = storageType(type);
        // For "any", the stored type comes from the Java value: Boolean gives boolean, Number
        // gives number, CompoundTag stays any, and everything else gives string.
        if ("any".equals(storedType)) {
            storedType = value instanceof Boolean ? "boolean"
                    : value instanceof Number ? "number"
                    : value instanceof CompoundTag ? "any" : "string";
        }

        final var result = new CompoundTag();
        result.putString("Type", storedType);
        result.put("Payload", payload);
        return result;
    }

    public static void putOptions(final CompoundTag data, final Collection<String> options) {
        // The existing InputOptions compound is reused, so its other keys survive and only "type"
        // is overwritten. The put back attaches it to data when it was absent.
        final var optionTags = data.getCompound("InputOptions");
        final var values = new ListTag();
        options.forEach(type -> values.add(StringTag.valueOf(type)));
        optionTags.put("type", values);
        data.put("InputOptions", optionTags);
    }
}
