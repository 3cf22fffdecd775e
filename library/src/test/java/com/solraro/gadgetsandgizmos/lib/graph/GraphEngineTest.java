/*
 * Tests the graph engine: node definitions in shared and per-namespace registries, compilation of
 * a graph into an evaluation order with diagnostics, and evaluation in that order, where each edge
 * carries a source node's output port into a target node's input port. It also covers conversion
 * of values between text, script data tables and NBT, and the incremental cache's response to a
 * cached value that was changed in place. Context acts as the host, with a fixed tick, a state map
 * and an optional time service that the time node reads.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataTables;
import com.solraro.gadgetsandgizmos.lib.time.TimeSource;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import org.junit.jupiter.api.Test;

/** The graph engine: node registries, compiling a graph, evaluating its nodes, and graph values. */
class GraphEngineTest {
    record TestNode(String id, String type) implements GraphModel.Node {}

    record TestEdge(String id, String fromNode, String fromPort, String toNode, String toPort) implements GraphModel.Edge {}

    /**
     * A graph is only two lists, and edges refer to nodes and ports by string id.
     */
    record Graph(List<TestNode> nodes, List<TestEdge> edges) implements GraphModel<TestNode, TestEdge> {}

    /** A host context: a fixed tick, per-node state, and the time service. */
    static final class Context implements GraphExecutionContext {
        /**
         * Per-node state the host keeps between evaluations, stored by key.
         */
        final Map<String, GraphValue> state = new HashMap<>();
        final TimeSource time;

        Context(TimeSource time) {
            this.time = time;
        }

        @Override
        public long tick() {
            return 1;
        }

        @Override
        public GraphValue state(String key) {
            return state.get(key);
        }

        @Override
        public void state(String key, GraphValue value) {
            state.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> service(GraphServiceKey<T> key) {
            // Only the TIME key is answered, and only when a TimeSource was given; Context(null)
            // uses this to act as a host without time.
            return key.equals(GraphHostServices.TIME) && time != null ? Optional.of((T) time) : Optional.empty();
        }
    }

    @Test
    void compilesAndEvaluatesASmallGraph() {
        GraphNodeRegistry nodes = GraphApi.nodes("graphtest");
        // register returns the stored definition, and its id serves both as the clock node's type
        // and as the key of its executor.
        GraphNodeDefinition time = nodes.register(TimeGraphNode.definition("graphtest"));
        Map<String, GraphNodeExecutor> executors = Map.of(time.id(), TimeGraphNode::execute);
        // Noon UTC at world time 6000 ticks: the time node feeds its hour into a formatter.
        Graph graph = new Graph(
                List.of(new TestNode("fmt", "format"), new TestNode("clock", time.id())),
                List.of(new TestEdge("e1", "clock", "hour", "fmt", "value")));
        CompiledGraph<TestNode, TestEdge> compiled = GraphCompiler.compile(graph);
        assertEquals(List.of(), compiled.diagnostics());
        // clock is listed second but feeds fmt, so the compiler puts it first.
        assertEquals(List.of("clock", "fmt"), compiled.order());

        // The world clock returns tick 6000 and the wall clock is fixed at 12:00 UTC.
        Context context = new Context(new TimeSource(() -> 6000L,
                Clock.fixed(Instant.parse("2024-01-01T12:00:00Z"), ZoneOffset.UTC)));
        Map<String, Map<String, GraphValue>> results = new LinkedHashMap<>();
        // Nodes are visited in compiled order, so every upstream result is in results before a
        // consumer reads it.
        for (String id : compiled.order()) {
            Map<String, GraphValue> in = new LinkedHashMap<>();
            // Gathers the inputs of this node from every edge that targets it, so the clock's
            // "hour" output becomes fmt's "value" input.
            compiled.edges().stream().filter(edge -> edge.toNode().equals(id))
                    .forEach(edge -> in.put(edge.toPort(), results.get(edge.fromNode()).get(edge.fromPort())));
            // A type with no executor, here "format", falls back to turning its "value" input into
            // text.
            GraphNodeExecutor executor = executors.getOrDefault(compiled.node(id).type(),
                    (ctx, values) -> Map.of("text", GraphValue.string(GraphValueText.format(values.get("value")))));
            results.put(id, executor.execute(context, in));
        }
        assertEquals(GraphValue.bool(true), results.get("clock").get("valid"));
        // The hour 12 arrives as a number and is formatted with a decimal part, "12.0".
        assertEquals("12.0", results.get("fmt").get("text").asString());

        Map<String, GraphValue> real = TimeGraphNode.execute(context,
                Map.of("mode", GraphValue.string("Real"), "timezone", GraphValue.string("Europe/Berlin")));
        // Real mode reads the wall clock in the given zone, and 12:00 UTC on 1 January is 13:00 in
        // Europe/Berlin.
        assertEquals(13.0, real.get("hour").asNumber());
        // No time service, or an unknown mode, gives the invalid reading.
        assertEquals(GraphValue.bool(false), TimeGraphNode.execute(new Context(null), Map.of()).get("valid"));
        assertEquals(GraphValue.bool(false), TimeGraphNode.execute(context, Map.of("mode", GraphValue.string("Moon"))).get("valid"));
    }

    @Test
    void compilerReportsTopologyProblems() {
        Graph graph = new Graph(
                List.of(new TestNode("a", "t"), new TestNode("b", "t"), new TestNode("a", "t"), new TestNode("c", "t")),
                List.of(new TestEdge("ab", "a", "o", "b", "i"), new TestEdge("ba", "b", "o", "a", "i"),
                        new TestEdge("gone", "c", "o", "zz", "i")));
        CompiledGraph<TestNode, TestEdge> compiled = GraphCompiler.compile(graph);
        // Each problem gets one message: the duplicated node a, the edge gone whose target zz does
        // not exist, and the a-b cycle.
        assertEquals(List.of("Node a is defined more than once.", "Edge gone references a missing node.",
                "Nodes form a cycle: a, b"), compiled.diagnostics());
        // The nodes in the cycle are still ordered after c, so every node appears once.
        assertEquals(List.of("c", "a", "b"), compiled.order());
        // The edge to the missing node is dropped, which leaves ab and ba.
        assertEquals(2, compiled.edges().size());
        assertNull(compiled.node("zz"));
    }

    @Test
    void namespaceRegistriesLayerOverTheSharedOne() {
        // This definition goes into the shared registry, which the namespace registries below can
        // see.
        GraphNodeDefinition shared = GraphApi.nodes().register("shared:one", "core", Map.of("in", "number"), Map.of(), false);
        GraphNodeRegistry owned = GraphApi.nodes("layered");
        // The same namespace always returns the same registry instance.
        assertSame(owned, GraphApi.nodes("layered"));
        // A lookup in a namespace registry falls through to the shared definition.
        assertSame(shared, owned.get("shared:one"));
        // The same definition registers as the stored one; a different one under the id is refused.
        assertSame(shared, owned.register(new GraphNodeDefinition("shared:one", "core", Map.of("in", "number"), Map.of(), false)));
        assertThrows(IllegalStateException.class, () -> owned.register("shared:one", "core", Map.of(), Map.of(), true));
        owned.register("layered:two", "core", Map.of(), Map.of(), false);
        // Deprecation is recorded on the layered registry only, so the shared registry still
        // reports the id as not deprecated.
        owned.deprecate("shared:one", "layered:two");
        assertEquals("layered:two", owned.replacement("shared:one"));
        // label adds " [Deprecated]" to the given text for a deprecated id.
        assertEquals("Mix [Deprecated]", owned.label("shared:one", "Mix"));
        // Deprecated definitions are left out of the ones offered for creation.
        assertFalse(owned.creatableDefinitions().contains(shared));
        assertFalse(GraphApi.nodes().deprecated("shared:one"));
        // An id that was never registered cannot be deprecated.
        assertThrows(IllegalArgumentException.class, () -> owned.deprecate("layered:missing", "layered:two"));
        // "Bad Owner" is refused as a namespace name.
        assertThrows(IllegalArgumentException.class, () -> GraphApi.nodes("Bad Owner"));
    }

    @Test
    void valuesConvertBetweenTextDataAndNbt() {
        GraphValue parsed = GraphValueText.parse("map", "{\"a\": [1, true, \"x\"], \"b\": {\"c\": 2.5}}");
        assertEquals("map", parsed.type());
        // Formatting writes compact JSON with every number as a double, so 1 becomes 1.0.
        assertEquals("{\"a\":[1.0,true,\"x\"],\"b\":{\"c\":2.5}}", GraphValueText.format(parsed));
        assertEquals(List.of(GraphValue.number(1), GraphValue.bool(true), GraphValue.string("x")),
                parsed.member("a").entries());
        assertThrows(NumberFormatException.class, () -> GraphValueText.parse("number", "ten"));
        assertThrows(IllegalArgumentException.class, () -> GraphValueText.parse("boolean", "yes"));
        // For type "any", text that is not JSON is kept as a plain string, not rejected.
        assertEquals(GraphValue.string("not json"), GraphValueText.parse("any", "not json"));

        // A target keeps its NBT exactly: a long past 2^53 survives the trip through script tables.
        CompoundTag data = new CompoundTag();
        // As a double this would round to 2^53, so the equality below shows it stayed a long.
        data.putLong("Big", 9007199254740993L);
        ListTag list = new ListTag();
        list.add(LongTag.valueOf(3));
        data.put("List", list);
        data.putIntArray("Ints", new int[] {1, 2});
        GraphValue target = TargetGraphNodes.reference(data);
        // The target's data is encoded to the script table form, then decoded and turned back into
        // a compound that must equal the original.
        Object table = GraphDataTables.encode((com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue) target.value());
        assertEquals(data, GraphDataNbt.toCompound((com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue.CompoundValue)
                GraphDataTables.decode(table)));
        assertEquals(data, TargetGraphNodes.payload(target));
        // A value that is not a target reference gives an empty payload.
        assertTrue(TargetGraphNodes.payload(GraphValue.string("x")).isEmpty());
    }

    @Test
    void aCachedValueMutatedInPlaceIsReplacedByItsRecalculation() {
        GraphIncrementalCache<String, java.util.ArrayList<Integer>> cache =
                new GraphIncrementalCache<>(() -> "ctx", java.util.ArrayList::new);
        int[] calculations = {0};
        java.util.function.Function<String, java.util.ArrayList<Integer>> calculate = key -> {
            calculations[0]++;
            return new java.util.ArrayList<>(List.of(1));
        };
        // The caller adds 2 to the returned list, which changes the cached value in place.
        cache.read("k", new Object(), key -> true, calculate).add(2);
        // The next frame sees the mutation, recalculates and returns the fresh value; the frame
        // after that reuses it.
        assertEquals(List.of(1), cache.read("k", new Object(), key -> true, calculate));
        assertEquals(List.of(1), cache.read("k", new Object(), key -> true, calculate));
        // One calculation comes from the first read and one from the recalculation after the
        // change; the third read adds none.
        assertEquals(2, calculations[0]);
        // After the two calculations, the key's revision is 1.
        assertEquals(1, cache.revision("k"));
    }
}
