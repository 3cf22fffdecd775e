/*
 * Telemetry of one entity as seen from a lens (a position with forward and up directions): what
 * the entity is, its health, where it is, how it moves, and where it lies relative to the lens.
 * Every sample has the same ports in the same order; with no entity they hold zero values and
 * "available" is false, so graph outputs keep their shape whether or not something was hit.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.graph.GraphNodePresentationRegistry;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Samples of entity telemetry for graph nodes. */
public final class EntityTelemetryApi {
    private EntityTelemetryApi() {}

    /** The telemetry ports in display order, each with its type. */
    public static Map<String, String> detailPorts() {
        return GraphPortOrder.ports("available", "boolean", "entity_type", "string", "dimension", "string",
                "health", "number", "max_health", "number", "on_ground", "boolean",
                "position", "map", "distance", "number", "relative_position", "map", "velocity", "map", "speed", "number");
    }

    /** The ports grouped as a graph node shows them. */
    public static List<GraphNodePresentationRegistry.Section> sections() {
        return List.of(
                new GraphNodePresentationRegistry.Section("entity", "Entity",
                        List.of("available", "entity_type", "dimension", "health", "max_health", "on_ground")),
                new GraphNodePresentationRegistry.Section("motion", "Motion",
                        List.of("position", "distance", "relative_position", "velocity", "speed")));
    }

    /** A player's telemetry from its own lens; the same ports as sampleEntity. */
    public static Map<String, GraphValue> sample(Entity player, Vec3 origin, Vec3 forward, Vec3 up, String dimension, double distance) {
        return sampleEntity(player, origin, forward, up, dimension, distance);
    }

    /**
     * The entity's telemetry seen from the lens at origin. distance is the known distance to the
     * entity along the lens ray; a value of 0 or less is measured from origin instead. A null (or
     * removed) entity gives the zero sample.
     */
    public static Map<String, GraphValue> sampleEntity(Entity entity, Vec3 origin, Vec3 forward, Vec3 up, String dimension, double distance) {
        Map<String, GraphValue> out = new LinkedHashMap<>();
        boolean available = entity != null && !entity.isRemoved();
        Vec3 position = available ? entity.position() : Vec3.ZERO;
        Vec3 velocity = available ? EntityMotionTelemetry.velocity(entity) : Vec3.ZERO;
        out.put("available", GraphValue.bool(available));
        out.put("entity_type", GraphValue.string(available ? BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString() : ""));
        out.put("dimension", GraphValue.string(dimension == null ? "" : dimension));
        out.put("health", GraphValue.number(available && entity instanceof LivingEntity living ? living.getHealth() : 0));
        out.put("max_health", GraphValue.number(available && entity instanceof LivingEntity living ? living.getMaxHealth() : 0));
        out.put("on_ground", GraphValue.bool(available && entity.onGround()));
        out.put("position", vector(position));
        out.put("distance", GraphValue.number(!available ? 0 : distance > 0 ? distance : position.distanceTo(origin)));
        out.put("relative_position", available ? relative(position.subtract(origin), forward, up) : vector(Vec3.ZERO));
        out.put("velocity", vector(velocity));
        out.put("speed", GraphValue.number(velocity.length()));
        return out;
    }

    /** The offset in the lens frame: x to the right, y up, z forward (a degenerate frame falls back to world axes). */
    private static GraphValue relative(Vec3 offset, Vec3 forward, Vec3 up) {
        Vec3 f = forward.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : forward.normalize();
        Vec3 right = f.cross(up);
        if (right.lengthSqr() < 1.0E-12) right = f.cross(new Vec3(0, 0, 1));
        right = right.normalize();
        Vec3 u = right.cross(f);
        return vector(new Vec3(offset.dot(right), offset.dot(u), offset.dot(f)));
    }

    private static GraphValue vector(Vec3 value) {
        return GraphValue.map(Map.of("x", GraphValue.number(value.x), "y", GraphValue.number(value.y), "z", GraphValue.number(value.z)));
    }
}
