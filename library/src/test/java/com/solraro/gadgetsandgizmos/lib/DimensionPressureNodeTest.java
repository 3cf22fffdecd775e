/*
 * Runs the dimension pressure graph node through a minimal execution context whose only service is
 * the given level, then reads its air_pressure output. The context has tick 0, is never triggered
 * and keeps no state. Adding "sable" to the mod list partway through switches the node from its
 * constant 0 to values looked up per dimension. That entry is never removed, so the class relies
 * on a JVM of its own.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solraro.gadgetsandgizmos.lib.graph.DimensionPressureGraphNode;
import com.solraro.gadgetsandgizmos.lib.graph.GraphExecutionContext;
import com.solraro.gadgetsandgizmos.lib.graph.GraphHostServices;
import com.solraro.gadgetsandgizmos.lib.graph.GraphServiceKey;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

/** The dimension pressure node, in its own JVM so that whether "sable" is loaded is up to this class. */
class DimensionPressureNodeTest {
    private static double pressure(Level level, String dimension) {
        GraphExecutionContext context = new GraphExecutionContext() {
            @Override public long tick() { return 0; }
            @Override public boolean executionTriggered() { return false; }
            @Override public GraphValue state(String key) { return null; }
            @Override public void state(String key, GraphValue value) { }

            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> service(GraphServiceKey<T> key) {
                // A null level gives an empty LEVEL service rather than a present null.
                return key == GraphHostServices.LEVEL ? Optional.ofNullable((T) level) : Optional.empty();
            }
        };
        // A null dimension sends no "dimension" input at all, which differs from sending an empty
        // string.
        Map<String, GraphValue> inputs = dimension == null ? Map.of() : Map.of("dimension", GraphValue.string(dimension));
        return DimensionPressureGraphNode.execute(context, inputs).get("air_pressure").asNumber();
    }

    /** Without Sable the output is 0; with it, the chosen dimension's pressure x100, and 0 where no level is found. */
    @Test
    void pressureComesFromSableForTheChosenDimension() {
        Level overworld = new MinecraftServer().overworld();
        assertEquals(0.0, pressure(overworld, null));
        // The container needs no bus; it only has to make "sable" report as loaded.
        ModList.get().add(new ModContainer("sable", null));
        // With no dimension input, with CURRENT_DIMENSION, and for the nether, the server
        // overworld gives 100.
        assertEquals(100.0, pressure(overworld, null));
        assertEquals(100.0, pressure(overworld, DimensionPressureGraphNode.CURRENT_DIMENSION));
        assertEquals(100.0, pressure(overworld, "minecraft:the_nether"));
        // An unknown dimension and a string that is not a valid id both give 0.
        assertEquals(0.0, pressure(overworld, "minecraft:nowhere"));
        assertEquals(0.0, pressure(overworld, "Not An Id!"));
        // A client level gives 0 for the nether, where the server overworld gave 100.
        assertEquals(0.0, pressure(new ClientLevel(Level.OVERWORLD), "minecraft:the_nether"));
        // With no level at all the output is 0.
        assertEquals(0.0, pressure(null, null));
    }
}
