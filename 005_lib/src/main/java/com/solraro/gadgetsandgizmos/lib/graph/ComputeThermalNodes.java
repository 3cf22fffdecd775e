/*
 * Exposes a service key for host thermal telemetry, and turns the raw telemetry map into four
 * typed graph outputs.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/// Graph accessor for hosts that provide compute-thermal telemetry.
public final class ComputeThermalNodes {
    public static final GraphServiceKey<Source> SERVICE = new GraphServiceKey<>(
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "compute_thermal_stats"),
            Source.class);

    private ComputeThermalNodes() {}

    /**
     * Telemetry is read fresh on every execution. Without the service, an empty map yields the
     * defaults below.
     */
    public static Map<String, GraphValue> execute(GraphExecutionContext context, Map<String, GraphValue> inputs) {
        Map<String, Object> source = context.service(SERVICE)
                .map(Source::computeThermalTelemetry)
                .orElse(Map.of());
        // Missing keys default to a temperature of 20 and an energy of 0. The booleans are true
        // only for exactly Boolean.TRUE. Numeric entries are cast to Number, so a value of another
        // type throws ClassCastException.
        return Map.of(
                "temperature", GraphValue.number(((Number) source.getOrDefault("temperature", 20D)).doubleValue()),
                "overclocked", GraphValue.bool(Boolean.TRUE.equals(source.get("overclocked"))),
                "thermal_shutdown", GraphValue.bool(Boolean.TRUE.equals(source.get("thermal_shutdown"))),
                "energy_per_tick", GraphValue.number(((Number) source.getOrDefault("energy_per_tick", 0)).doubleValue()));
    }

    public interface Source {
        Map<String, Object> computeThermalTelemetry();
    }
}
