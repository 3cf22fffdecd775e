/*
 * Builds four collection-operation node types under a caller-given namespace. Each one pairs a
 * definition with an executor and default input values. Every executor ignores its runtime context
 * and dispatches by operation name to GraphCollectionOperations. Those operations return new
 * collections rather than altering their input.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Shared collection-operation nodes. The owner supplies names and runtime context only. */
public final class GraphCollectionNodes
{
    private GraphCollectionNodes() {}

    public record Node(GraphNodeDefinition definition, GraphNodeExecutor executor, Map<String, GraphValue> defaults)
    {
        public Node
        {
            defaults = GraphPortOrder.copy(defaults);
        }
    }

    public static List<Node> nodes(final String namespace)
    {
        // The namespace is checked by building a sample resource id with it. A null result from
        // tryBuild means the namespace is not usable in an id.
        if (namespace == null || ResourceLocation.tryBuild(namespace, "collection_push") == null)
            throw new IllegalArgumentException("Collection nodes require an owning namespace");
        final List<Node> nodes = new ArrayList<>();
        for (final String operation : List.of("push", "pop", "contains", "index_of"))
        {
            // LinkedHashMap keeps ports in insertion order, so collection is always the first
            // input of every node.
            final Map<String, String> inputs = new LinkedHashMap<>();
            inputs.put("collection", "any");
            final Map<String, String> outputs = new LinkedHashMap<>();
            final Map<String, GraphValue> defaults = new LinkedHashMap<>();
            defaults.put("collection", GraphValue.list(List.of()));
            // pop takes a numeric index and outputs the updated collection, the removed value and
            // a removed flag. The other three operations take a value instead.
            if ("pop".equals(operation))
            {
                inputs.put("index", "number"); defaults.put("index", GraphValue.number(0));
                outputs.put("result", "any"); outputs.put("value", "any"); outputs.put("removed", "boolean");
            }
            else
            {
                inputs.put("value", "any"); defaults.put("value", GraphValue.number(0));
                // push also takes a key, which is only used when the collection is a map. contains
                // outputs a boolean result, and index_of outputs a numeric index.
                if ("push".equals(operation)) { inputs.put("key", "string"); defaults.put("key", GraphValue.string("key")); outputs.put("result", "any"); }
                else outputs.put("contains".equals(operation) ? "result" : "index", "contains".equals(operation) ? "boolean" : "number");
            }
            // For namespace demo the ids are demo:collection_push, demo:collection_pop and so on.
            // All four share the list_map category.
            final GraphNodeDefinition definition = new GraphNodeDefinition(namespace + ":collection_" + operation,
                    "list_map", inputs, outputs, false);
            // The lambda captures this iteration's operation string, so each node's executor runs
            // its own branch of execute.
            nodes.add(new Node(definition, (context, values) -> execute(operation, values), defaults));
        }
        return List.copyOf(nodes);
    }

    private static Map<String, GraphValue> execute(final String operation, final Map<String, GraphValue> in)
    {
        // Missing inputs fall back to the same defaults the definitions declare: an empty list,
        // number 0 and key "key".
        final GraphValue collection = in.getOrDefault("collection", GraphValue.list(List.of()));
        final GraphValue value = in.getOrDefault("value", GraphValue.number(0));
        return switch (operation)
        {
            case "push" -> Map.of("result", GraphCollectionOperations.push(collection, value,
                    in.getOrDefault("key", GraphValue.string("key")).asString()));
            case "pop" -> {
                final var popped = GraphCollectionOperations.pop(collection, in.getOrDefault("index", GraphValue.number(0)).asNumber());
                // The three pop outputs are listed as result, value, removed, the same order as
                // the definition's outputs.
                yield GraphPortOrder.entries(Map.entry("result", popped.result()), Map.entry("value", popped.value()),
                        Map.entry("removed", GraphValue.bool(popped.removed()))); }
            case "contains" -> Map.of("result", GraphValue.bool(GraphCollectionOperations.contains(collection, value)));
            case "index_of" -> Map.of("index", GraphValue.number(GraphCollectionOperations.indexOf(collection, value)));
            default -> throw new IllegalArgumentException("Unknown collection operation: " + operation);
        };
    }
}
