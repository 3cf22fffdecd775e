package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * View rays: the shared hit and filter records, and the traces every view source uses. A trace
 * clamps its length to 0..MAX_LENGTH, builds a segment and hands it to the registered Provider,
 * which defaults to vanilla block and entity geometry; a physics integration registers one that
 * also looks into moving sub-levels (once: a second, different provider is refused).
 */
public final class ViewRaycast {
    public static final double MAX_LENGTH = 1024.0;
    public static final int MAX_RAYS = 64;

    private ViewRaycast() {
    }

    /**
     * What a ray may hit. entries hold category ids (blocks, sub_levels, bearings, players,
     * hostile_mobs, passive_mobs; labels such as "Passive Mobs" read the same) and registry ids
     * of blocks or entity types. An allowlist accepts only what an entry names; a blacklist
     * accepts everything an entry does not name, so an empty blacklist accepts everything.
     */
    public record Filter(Set<String> entries, boolean allowlist) {
        public Filter {
            Set<String> normalized = new LinkedHashSet<>();
            for (String entry : entries) {
                String key = normalize(entry);
                if (!key.isEmpty()) normalized.add(key);
            }
            entries = Set.copyOf(normalized);
        }

        /** Reads a text (entries split at commas), a list of texts, or a map whose truthy keys are the entries. */
        public static Filter fromValue(@Nullable GraphValue value, boolean allowlist) {
            Set<String> entries = new LinkedHashSet<>();
            if (value != null && value.value() instanceof Map<?, ?> map) {
                map.forEach((key, flag) -> {
                    if (GraphValue.of(flag).asBoolean()) entries.add(String.valueOf(key));
                });
            } else if (value != null && value.value() instanceof Iterable<?>) {
                for (GraphValue entry : value.entries()) entries.add(entry.asString());
            } else if (value != null) {
                for (String entry : value.asString().split(",")) entries.add(entry);
            }
            return new Filter(entries, allowlist);
        }

        public boolean accepts(BlockState state, @Nullable UUID subLevelId) {
            return accepts(null, state, subLevelId);
        }

        public boolean accepts(Entity entity, @Nullable UUID subLevelId) {
            return accepts(null, entity, subLevelId);
        }

        /** With a level, a block on a bearing's sub-level also counts as a bearing. */
        public boolean accepts(@Nullable Level level, BlockState state, @Nullable UUID subLevelId) {
            boolean named = entries.contains("blocks")
                    || entries.contains(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())))
                    || subLevelId != null && (entries.contains("sub_levels")
                    || entries.contains("bearings") && level != null && provider.isBearing(level, subLevelId));
            return named == allowlist;
        }

        public boolean accepts(@Nullable Level level, Entity entity, @Nullable UUID subLevelId) {
            boolean named = entries.contains(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))
                    || entity instanceof Player && entries.contains("players")
                    || entity instanceof Enemy && entries.contains("hostile_mobs")
                    || entity instanceof Mob && !(entity instanceof Enemy) && entries.contains("passive_mobs")
                    || subLevelId != null && entries.contains("sub_levels");
            return named == allowlist;
        }

        private static String normalize(String entry) {
            return entry == null ? "" : entry.strip().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        }
    }

    /**
     * One ray's outcome. kind is "miss", "block" or "entity"; position is in world space and
     * distance is measured from the ray start, while localBlockPos is in the coordinates of the
     * space that was hit (a sub-level's plot for subLevelId). Text fields are blank when unset.
     */
    public record Result(String kind, Vec3 position, double distance, BlockPos localBlockPos, @Nullable BlockState blockState,
                         @Nullable UUID subLevelId, String entityType, String entityId, String face) {
        public Result {
            localBlockPos = localBlockPos.immutable();
        }

        /** A miss at the ray end with the full length: the ceiling later hits must beat. */
        public static Result miss(Vec3 position, double distance) {
            return new Result("miss", position, distance, BlockPos.containing(position), null, null, "", "", "");
        }

        public boolean hit() {
            return !"miss".equals(kind);
        }

        /** The hit as a flat map of graph values, without any level lookups. */
        public GraphValue details() {
            Map<String, GraphValue> values = new LinkedHashMap<>();
            values.put("type", GraphValue.string(kind));
            values.put("distance", GraphValue.number(distance));
            values.put("position", vector(position));
            values.put("local_block_position", vector(Vec3.atLowerCornerOf(localBlockPos)));
            values.put("is_sub_level", GraphValue.bool(subLevelId != null));
            values.put("sub_level", GraphValue.string(subLevelId == null ? "" : subLevelId.toString()));
            values.put("face", GraphValue.string(face));
            values.put("entity_type", GraphValue.string(entityType));
            values.put("entity_uuid", GraphValue.string(entityId));
            values.put("block", GraphValue.string(blockState == null ? "" : String.valueOf(BuiltInRegistries.BLOCK.getKey(blockState.getBlock()))));
            Map<String, GraphValue> state = new LinkedHashMap<>();
            if (blockState != null) blockState.getValues().forEach((property, value) -> state.put(property.getName(),
                    GraphValue.string(value instanceof StringRepresentable s ? s.getSerializedName() : value.toString())));
            values.put("block_state", GraphValue.map(state));
            return GraphValue.map(values);
        }

        /** The hit's details with what the level knows about it, as seen through lens (asks the registered provider). */
        public GraphValue details(Level level, ViewPose lens, double range) {
            return provider.details(this, level, lens, range);
        }

        /**
         * Puts everything from the detailed map at the top level, adds the hit flag and
         * coordinates, and also nests the full details under hit_details; the returned map is
         * unmodifiable.
         */
        public Map<String, GraphValue> values(Level level, ViewPose lens, double range) {
            GraphValue details = details(level, lens, range);
            Map<String, GraphValue> values = new LinkedHashMap<>();
            if (details.value() instanceof Map<?, ?> map) map.forEach((key, value) -> values.put(key.toString(), (GraphValue) value));
            values.put("hit", GraphValue.bool(hit()));
            values.put("hit_x", GraphValue.number(position.x));
            values.put("hit_y", GraphValue.number(position.y));
            values.put("hit_z", GraphValue.number(position.z));
            values.put("hit_details", details);
            return Map.copyOf(values);
        }
    }

    /**
     * One segment to trace. excluded names the source's own block, which the ray passes through;
     * ignored names an entity it passes through; interaction also clips against blocks'
     * interaction shapes.
     */
    public record Trace(Level level, Vec3 start, Vec3 end, double range, Filter filter, @Nullable ViewReference excluded,
                        boolean entities, @Nullable UUID ignored, boolean interaction) {}

    /** Where traces go. */
    public interface Provider {
        Result trace(Trace request);

        /** The hit's details with what the level knows about it, as seen through lens. */
        GraphValue details(Result hit, Level level, ViewPose lens, double range);

        /** Whether the sub-level is carried by a bearing; plain worlds have none. */
        default boolean isBearing(Level level, UUID subLevel) {
            return false;
        }
    }

    /** Block getter over loaded terrain only; positions without a loaded state read as air. */
    public record LoadedBlocks(Level level, LoadedTerrainAccess terrain) implements BlockGetter {
        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            return terrain.blockState(pos) == null ? null : level.getBlockEntity(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            BlockState state = terrain.blockState(pos);
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        }

        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        public int getHeight() {
            return level.getHeight();
        }

        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }

    private static final Provider VANILLA = new VanillaViewRaycast();
    private static volatile Provider provider = VANILLA;

    public static synchronized void register(Provider provider) {
        Objects.requireNonNull(provider, "provider");
        if (ViewRaycast.provider != VANILLA && ViewRaycast.provider != provider) {
            throw new IllegalStateException("A view raycast provider is already registered");
        }
        ViewRaycast.provider = provider;
    }

    /** Ray number ray of rays spread over the pose's view cone (ray 0 is straight ahead), blocks and entities. */
    public static Result trace(Level level, ViewPose pose, double requestedLength, Filter filter, @Nullable ViewReference scene,
                               int ray, int rays, @Nullable UUID ignoredEntity) {
        double length = clampLength(requestedLength);
        Vec3 end = pose.position().add(sampleDirection(pose, ray, Math.clamp(rays, 1, MAX_RAYS)).scale(length));
        return segment(level, pose.position(), end, length, filter, scene, ignoredEntity, false);
    }

    /** Straight ahead, hitting a block's interaction shape as well as its outline. */
    public static Result traceInteraction(Level level, ViewPose pose, double requestedLength, Filter filter,
                                          @Nullable ViewReference scene, @Nullable UUID ignoredEntity) {
        double length = clampLength(requestedLength);
        return segment(level, pose.position(), pose.position().add(pose.forward().scale(length)), length, filter, scene, ignoredEntity, true);
    }

    /**
     * From start in the direction of target, requestedLength long (the target fixes only the
     * direction). Coincident or non-finite points give a miss at start with distance 0.
     */
    public static Result traceToward(Level level, Vec3 start, Vec3 target, double requestedLength, Filter filter, @Nullable ViewReference scene) {
        Vec3 delta = target.subtract(start);
        if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() < 1.0E-12) return Result.miss(start, 0);
        double length = clampLength(requestedLength);
        return segment(level, start, start.add(delta.normalize().scale(length)), length, filter, scene, null, false);
    }

    public static GraphValue vector(Vec3 value) {
        return GraphValue.map(Map.of("x", GraphValue.number(value.x), "y", GraphValue.number(value.y), "z", GraphValue.number(value.z)));
    }

    /**
     * Spreads rays over the view cone in a spiral: ray i turns by the golden angle per index and
     * sits sqrt(i / (rays - 1)) of the way to the cone's edge, so ray rays - 1 lies on the edge.
     */
    static Vec3 sampleDirection(ViewPose pose, int ray, int rays) {
        if (ray <= 0 || rays <= 1) return pose.forward();
        double angle = ray * 2.399963229728653;
        double tangent = Math.tan(Math.toRadians(pose.fov() * 0.5)) * Math.sqrt(Math.min(ray, rays - 1) / (double) (rays - 1));
        Vector3d direction = pose.orientation().transform(new Vector3d(Math.cos(angle) * tangent, Math.sin(angle) * tangent, -1)).normalize();
        return new Vec3(direction.x, direction.y, direction.z);
    }

    private static double clampLength(double requested) {
        return Double.isFinite(requested) ? Math.clamp(requested, 0.0, MAX_LENGTH) : 0.0;
    }

    private static Result segment(Level level, Vec3 start, Vec3 end, double length, Filter filter, @Nullable ViewReference scene,
                                  @Nullable UUID ignored, boolean interaction) {
        if (level == null || length == 0.0) return Result.miss(end, length);
        return provider.trace(new Trace(level, start, end, length, filter, scene, true, ignored, interaction));
    }
}
