/*
 * Graph node that outputs the air pressure of a chosen dimension, using Sable physics telemetry
 * when that mod is loaded. The dimension input is either a sentinel meaning the host's own level
 * or a dimension id, which is resolved through the server. It also supplies the node's
 * presentation, with the sentinel as the default and as the only preset option, plus a helper that
 * builds a sorted option list from dimension keys.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsTelemetry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class DimensionPressureGraphNode {
    /**
     * Sentinel option meaning the level the graph runs in; it is not a dimension id.
     */
    public static final String CURRENT_DIMENSION = "Current Dimension";

    private DimensionPressureGraphNode() {}

    public static GraphNodeDefinition definition(String namespace) {
        return new GraphNodeDefinition(
                ResourceLocation.fromNamespaceAndPath(namespace, "dimension_pressure").toString(),
                "data", GraphPortOrder.ports("dimension", "string"),
                GraphPortOrder.ports("air_pressure", "number"), false);
    }

    public static GraphNodePresentationRegistry.Presentation presentation() {
        return new GraphNodePresentationRegistry.Presentation(
                Map.of("dimension", GraphValue.string(CURRENT_DIMENSION)), List.of(),
                Map.of("dimension", List.of(CURRENT_DIMENSION)));
    }

    /**
     * The sentinel always comes first, followed by the unique dimension ids in alphabetical order;
     * the result is immutable.
     */
    public static List<String> dimensionOptions(Collection<ResourceKey<Level>> keys) {
        var options = new ArrayList<String>();
        options.add(CURRENT_DIMENSION);
        keys.stream().map(key -> key.location().toString()).distinct().sorted().forEach(options::add);
        return List.copyOf(options);
    }

    public static Map<String, GraphValue> execute(GraphExecutionContext context, Map<String, GraphValue> inputs) {
        // Without the sable mod the output is always 0, and the level is never looked up.
        if (!ModList.get().isLoaded("sable"))
            return Map.of("air_pressure", GraphValue.number(0D));
        Level level = context.service(GraphHostServices.LEVEL).orElse(null);
        var selected = inputs.getOrDefault("dimension", GraphValue.string(CURRENT_DIMENSION)).asString();
        // The sentinel keeps the host level, and so does an id matching the host's own dimension.
        // An unparsable id clears the level, and any other id is looked up on the server, which
        // gives null when there is no server.
        if (level != null && !CURRENT_DIMENSION.equals(selected)) {
            var id = ResourceLocation.tryParse(selected);
            if (id == null) level = null;
            else if (!level.dimension().location().equals(id)) {
                level = level.getServer() == null ? null : level.getServer().getLevel(
                        ResourceKey.create(Registries.DIMENSION, id));
            }
        }
        // level may be null at this point and is passed on as is; the telemetry pressure is
        // multiplied by 100.
        return Map.of("air_pressure",
                GraphValue.number(SablePhysicsTelemetry.dimensionPressure(level) * 100D));
    }
}
