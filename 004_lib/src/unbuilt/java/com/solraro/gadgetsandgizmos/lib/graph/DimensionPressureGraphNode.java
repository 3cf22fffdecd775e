/*
 * Graph node that reports air pressure for a chosen dimension. The selector defaults to the
 * "Current Dimension" label, and dimensionOptions builds the list of choices from dimension keys.
 * execute resolves the selection to a level: the host level for the default or a matching id, or a
 * server lookup otherwise. An unparseable id, an unknown dimension or a missing server yields
 * null, which is still passed to SablePhysicsTelemetry.dimensionPressure, and the result is
 * multiplied by 100.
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

/** Reads air pressure from the selected or host dimension. */
public final class DimensionPressureGraphNode {
    /**
     * A sentinel option compared by exact string, so it must not collide with a real dimension id.
     */
    public static final String CURRENT_DIMENSION = "Current Dimension";

    private DimensionPressureGraphNode() {}

    public static GraphNodeDefinition definition(String modid) {
        return new GraphNodeDefinition(
                ResourceLocation.fromNamespaceAndPath(modid, "dimension_pressure").toString(),
                "core",
                GraphPortOrder.ports("dimension", "string"),
                GraphPortOrder.ports("air_pressure", "number"),
                false);
    }

    /** Defaults the dimension input to the current dimension and offers it as an option. */
    public static GraphNodePresentationRegistry.Presentation presentation() {
        return new GraphNodePresentationRegistry.Presentation(
                Map.of("dimension", GraphValue.string(CURRENT_DIMENSION)),
                List.of(),
                Map.of("dimension", List.of(CURRENT_DIMENSION)));
    }

    /** Lists the given dimensions in sorted order after the current-dimension option. */
    public static List<String> dimensionOptions(Collection<ResourceKey<Level>> dimensions) {
        var values = new ArrayList<String>();
        values.add(CURRENT_DIMENSION);
        // Duplicates collapse and ids sort as strings, so "minecraft:the_end" comes before
        // "minecraft:the_nether".
        dimensions.stream()
                .map(key -> key.location().toString())
                .distinct()
                .sorted()
                .forEach(values::add);
        return List.copyOf(values);
    }

    public static Map<String, GraphValue> execute(
            GraphExecutionContext context, Map<String, GraphValue> inputs) {
        var level = context.service(GraphHostServices.LEVEL).orElse(null);
        var selected = inputs.getOrDefault("dimension", GraphValue.string(CURRENT_DIMENSION)).asString();
        // With no host level the selection is ignored and null is passed on.
        if (level != null && !CURRENT_DIMENSION.equals(selected)) {
            var id = ResourceLocation.tryParse(selected);
            if (id == null) {
                level = null;
            } else if (!level.dimension().location().equals(id)) {
                level =
                        level.getServer() == null
                                ? null
                                : level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
            }
        }
        return Map.of(
                "air_pressure",
                GraphValue.number(SablePhysicsTelemetry.dimensionPressure(level) * 100));
    }
}
