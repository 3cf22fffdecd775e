/*
 * Casts view rays through the world and through every Sable sub-level whose bounds touch the
 * segment, keeping the nearest block or entity hit and turning it into graph values. The public
 * trace entry points clamp the length and ray count, pick a direction, and all reach traceSegment.
 * traceSegment runs traceSpace once for the world and then once for each intersecting sub-level.
 * It passes the current best result through each pass, so later passes only search up to the
 * nearest hit found so far. Result then expands a hit into flat and nested detail maps whose keys
 * match the port lists from ports and detailPorts.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.geometry.RayBounds;
import com.solraro.gadgetsandgizmos.lib.graph.GraphNodePresentationRegistry;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.physics.EntityTelemetryApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableEntityQueryApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableSubLevelTelemetryApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

// Multi-sub-level raycasts. The world and each intersecting sub-level are tested
// in their own local coordinate space, then the nearest result is mapped to world
// space.
public final class SableViewRaycast {
    /**
     * Requested lengths are clamped to [0, MAX_LENGTH]; a non-finite length becomes 0, which makes
     * traceSegment return an immediate miss.
     */
    public static final double MAX_LENGTH = 1024.0;
    /**
     * Upper bound for the rays count in the cone traces; a count of 0 or less is raised to 1.
     */
    public static final int MAX_RAYS = 64;
    private SableViewRaycast() {}
    public enum Category {
        SUB_LEVELS("sub_levels", "Sub-levels"), BEARINGS("bearings", "Bearings"),
        PASSIVE_MOBS("passive_mobs", "Passive Mobs"), HOSTILE_MOBS("hostile_mobs", "Hostile Mobs"),
        PLAYERS("players", "Players"), BLOCKS("blocks", "Blocks");
        private final String id, label;
        Category(String id, String label) { this.id = id; this.label = label; }
        public String id() { return id; }
        public String label() { return label; }
        public static List<String> optionIds() { return Arrays.stream(values()).map(Category::id).toList(); }
        /**
         * Matches either the id or the label ignoring case, so "passive mobs" and "PASSIVE_MOBS"
         * both find PASSIVE_MOBS; any other value, including null, gives null.
         */
        public static @Nullable Category find(String value) {
            for (Category category : values()) if (category.id.equalsIgnoreCase(value) || category.label.equalsIgnoreCase(value)) return category;
            return null;
        }
    }
    /**
     * Keeps a ViewRaycast.Filter's settings as an immutable set; every accepts call rebuilds the
     * shared filter and leaves the decision to it.
     */
    public record Filter(Set<String> entries, boolean allowlist) {
        public Filter { entries = Set.copyOf(entries); }
        public static Filter fromValue(GraphValue value, boolean allowlist) {
            // Parsing of the graph value is done entirely by ViewRaycast.Filter.fromValue; only
            // its entries and allowlist flag are kept.
            ViewRaycast.Filter shared = ViewRaycast.Filter.fromValue(value, allowlist);
            return new Filter(shared.entries(), shared.allowlist());
        }
        public boolean accepts(BlockState state, @Nullable UUID subLevelId) { return shared().accepts(state, subLevelId); }
        public boolean accepts(Entity entity, @Nullable UUID subLevelId) { return shared().accepts(entity, subLevelId); }
        public boolean accepts(Level level, BlockState state, @Nullable UUID subLevelId) { return shared().accepts(level, state, subLevelId); }
        public boolean accepts(Level level, Entity entity, @Nullable UUID subLevelId) { return shared().accepts(level, entity, subLevelId); }
        private ViewRaycast.Filter shared() { return new ViewRaycast.Filter(entries, allowlist); }
    }
    /**
     * kind is "miss", "block" or "entity" as built in this class. position is in world space and
     * distance is measured in world space from the ray start, while localBlockPos is in the
     * coordinates of the space that was hit.
     */
    public record Result(String kind, Vec3 position, double distance, BlockPos localBlockPos, @Nullable BlockState blockState, @Nullable UUID subLevelId, String entityType, String entityId, String face) {
        /**
         * immutable() stops a mutable position passed by the caller from changing the stored
         * result.
         */
        public Result { localBlockPos = localBlockPos.immutable(); }
        /**
         * A miss reports the ray end and the full length, so its distance is the ceiling that
         * later hits must beat.
         */
        public static Result miss(Vec3 position, double distance) { return new Result("miss", position, distance, BlockPos.containing(position), null, null, "", "", ""); }
        public boolean hit() { return !"miss".equals(kind); }
        /**
         * Builds the flat map of the hit itself without any level lookups; string fields fall back
         * to "" when no block or sub-level is set.
         */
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
            values.put("block", GraphValue.string(blockState == null ? "" : BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString()));
            Map<String, GraphValue> state = new LinkedHashMap<>();
            // Enum-like property values use their serialized name and others use toString; without
            // a block state the key still exists with an empty map.
            if (blockState != null) blockState.getValues().forEach((property, value) -> state.put(property.getName(), GraphValue.string(value instanceof StringRepresentable s ? s.getSerializedName() : value.toString())));
            values.put("block_state", GraphValue.map(state));
            return GraphValue.map(values);
        }
        /**
         * Samples entity telemetry as seen from the hit point itself, with identity orientation,
         * rather than from the original viewer.
         */
        public GraphValue details(Level level) { return details(level, new ViewPose(position, new Quaterniond(), 70.0), MAX_LENGTH); }
        public GraphValue details(Level level, ViewPose pose, double length) {
            Map<String, GraphValue> values = new LinkedHashMap<>();
            ((Map<?, ?>) details().value()).forEach((key, value) -> values.put(key.toString(), (GraphValue) value));
            values.put("dimension", GraphValue.string(level.dimension().location().toString()));
            Entity entity = null;
            // The entity is resolved only on a server level and only for entity hits; an entityId
            // that is not a valid UUID leaves entity null, so telemetry is sampled for no entity.
            if ("entity".equals(kind) && level instanceof ServerLevel serverLevel) { try { entity = serverLevel.getEntity(UUID.fromString(entityId)); } catch (IllegalArgumentException ignored) {} }
            // The viewer's up vector is +Y rotated by the pose orientation, passed along with the
            // forward vector.
            Vector3d up = pose.orientation().transform(new Vector3d(0, 1, 0));
            Map<String, GraphValue> entityDetails = EntityTelemetryApi.sampleEntity(entity, pose.position(), pose.forward(), new Vec3(up.x, up.y, up.z), level.dimension().location().toString(), length);
            values.put("entity_details", GraphValue.map(entityDetails));
            // putIfAbsent lifts the telemetry to the top level without overwriting keys already
            // set, such as type or position.
            entityDetails.forEach(values::putIfAbsent);
            values.put("is_entity", GraphValue.bool(entity != null && !entity.isRemoved()));
            // Sub-level data is added only while the hit's sub-level still exists. Otherwise
            // local_hit_position equals the world hit position and sub_level_details is an empty
            // map.
            SubLevel body = SableLevelApi.subLevel(level, subLevelId);
            Map<String, GraphValue> subLevel = new LinkedHashMap<>();
            if (body != null && !body.isRemoved()) {
                Pose3d logical = body.logicalPose(); Quaterniond o = logical.orientation();
                subLevel.put("uuid", GraphValue.string(body.getUniqueId().toString()));
                subLevel.put("position", vector(new Vec3(logical.position().x(), logical.position().y(), logical.position().z())));
                subLevel.put("orientation", GraphValue.map(Map.of("x", GraphValue.number(o.x()), "y", GraphValue.number(o.y()), "z", GraphValue.number(o.z()), "w", GraphValue.number(o.w()))));
                // Maps the world hit back into the sub-level's own coordinates.
                values.put("local_hit_position", vector(SableTransformApi.toLocalPosition(body, position)));
                SableSubLevelTelemetryApi.Snapshot physics = SableSubLevelTelemetryApi.sample(SableLevelApi.serverLevel(level), subLevelId);
                subLevel.put("mass", GraphValue.number(physics.mass()));
                subLevel.put("velocity", vector(physics.linearVelocity()));
                subLevel.put("angular_velocity", vector(physics.angularVelocity()));
            } else values.put("local_hit_position", vector(position));
            values.put("sub_level_details", GraphValue.map(subLevel));
            return GraphValue.map(values);
        }
        /**
         * Puts everything from the detailed map at the top level, adds the hit flag and
         * coordinates, and also nests the full details under hit_details; the returned map is
         * unmodifiable.
         */
        public Map<String, GraphValue> values(Level level, ViewPose pose, double length) {
            GraphValue details = details(level, pose, length); Map<String, GraphValue> values = new LinkedHashMap<>();
            ((Map<?, ?>) details.value()).forEach((key, value) -> values.put(key.toString(), (GraphValue) value));
            values.put("hit", GraphValue.bool(hit()));
            values.put("hit_x", GraphValue.number(position.x)); values.put("hit_y", GraphValue.number(position.y)); values.put("hit_z", GraphValue.number(position.z));
            values.put("hit_details", details);
            return Map.copyOf(values);
        }
        public @Nullable BlockState blockState() { return blockState; }
        public @Nullable UUID subLevelId() { return subLevelId; }
    }
    /**
     * Output ports of the ray cast node in display order, each name followed by its type.
     */
    public static Map<String, String> ports() {
        return GraphPortOrder.ports("ray_cast", "list", "hit", "boolean", "hit_x", "number", "hit_y", "number", "hit_z", "number", "hit_details", "map", "is_sub_level", "boolean");
    }
    public static Map<String, String> detailPorts() {
        // Entity ports come first; the raycast entries added after them replace the type of any
        // port with the same name.
        Map<String, String> values = new LinkedHashMap<>(EntityTelemetryApi.detailPorts());
        values.putAll(GraphPortOrder.ports("type", "string", "local_block_position", "map", "local_hit_position", "map", "is_sub_level", "boolean", "face", "string", "block", "string", "block_state", "map", "entity_details", "map", "sub_level_details", "map"));
        return GraphPortOrder.copy(values);
    }
    /**
     * Placeholder details for when no trace ran. Every detail port first gets the zero value of
     * its declared type. The entity ports are then overwritten with a telemetry sample for no
     * entity, so the map has the same shape as a real result.
     */
    public static GraphValue unavailableDetails() {
        Map<String, GraphValue> values = new LinkedHashMap<>();
        detailPorts().forEach((name, type) -> values.put(name, switch (type) { case "boolean" -> GraphValue.bool(false); case "number" -> GraphValue.number(0); case "string" -> GraphValue.string(""); default -> GraphValue.map(Map.of()); }));
        Map<String, GraphValue> entity = EntityTelemetryApi.sampleEntity(null, Vec3.ZERO, new Vec3(0, 0, -1), new Vec3(0, 1, 0), "", 0);
        values.putAll(entity);
        values.put("entity_details", GraphValue.map(entity));
        return GraphValue.map(values);
    }
    /**
     * Entity sections drop position and distance because the Hit section already lists those
     * ports.
     */
    public static List<GraphNodePresentationRegistry.Section> detailSections() {
        List<GraphNodePresentationRegistry.Section> output = new ArrayList<>();
        output.add(new GraphNodePresentationRegistry.Section("hit", "Hit", List.of("type", "distance", "position", "local_hit_position")));
        output.add(new GraphNodePresentationRegistry.Section("block", "Block", List.of("block", "block_state", "face", "local_block_position")));
        for (GraphNodePresentationRegistry.Section section : EntityTelemetryApi.sections())
            output.add(new GraphNodePresentationRegistry.Section(section.id(), section.label(), section.ports().stream().filter(port -> !port.equals("position") && !port.equals("distance")).toList()));
        return List.copyOf(output);
    }
    public static GraphValue vector(Vec3 value) { return GraphValue.map(Map.of("x", GraphValue.number(value.x), "y", GraphValue.number(value.y), "z", GraphValue.number(value.z))); }
    /**
     * Traces ray number ray out of rays across the pose's view cone, testing both blocks and
     * entities.
     */
    public static Result trace(Level level, ViewPose pose, double requestedLength, Filter filter, @Nullable ViewReference scene, int ray, int rays) { return trace(level, pose, requestedLength, filter, scene, ray, rays, true); }
    /**
     * Blocks-only trace: it uses an allowlist of blocks and sub-levels and switches entity testing
     * off.
     */
    public static Result traceBlocks(Level level, ViewPose pose, double requestedLength, @Nullable ViewReference scene, int ray, int rays) { return trace(level, pose, requestedLength, new Filter(Set.of("blocks", "sub_levels"), true), scene, ray, rays, false); }
    /**
     * The target fixes only the direction and requestedLength sets the reach: start (0,0,0),
     * target (0,0,2) and length 10 end at (0,0,10). Coincident or non-finite points give a miss at
     * start with distance 0.
     */
    public static Result traceToward(Level level, Vec3 start, Vec3 target, double requestedLength, Filter filter, @Nullable ViewReference scene) {
        Vec3 delta = target.subtract(start); if (!Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() < 1.0E-12) return Result.miss(start, 0); double length = Double.isFinite(requestedLength) ? Math.clamp(requestedLength, 0, MAX_LENGTH) : 0; Vec3 end = start.add(delta.normalize().scale(length)); return traceSegment(level, start, end, length, filter, scene, true);
    }
    private static Result trace(Level level, ViewPose pose, double requestedLength, Filter filter, @Nullable ViewReference scene, int ray, int rays, boolean includeEntities) {
        double length = Double.isFinite(requestedLength) ? Math.clamp(requestedLength, 0, MAX_LENGTH) : 0;
        Vec3 direction = sampleDirection(pose, ray, Math.clamp(rays, 1, MAX_RAYS));
        Vec3 start = pose.position(); Vec3 end = start.add(direction.scale(length));
        return traceSegment(level, start, end, length, filter, scene, includeEntities);
    }
    private static Result traceSegment(Level level, Vec3 start, Vec3 end, double length, Filter filter, @Nullable ViewReference scene, boolean includeEntities) { return traceSegment(level, start, end, length, filter, scene, includeEntities, null); }
    /**
     * Same cone trace with entities included, but the entity whose UUID equals ignoredEntity is
     * never reported.
     */
    public static Result trace(Level level, ViewPose pose, double requestedLength, Filter filter, @Nullable ViewReference scene, int ray, int rays, @Nullable UUID ignoredEntity) {
        double length = Double.isFinite(requestedLength) ? Math.clamp(requestedLength, 0, MAX_LENGTH) : 0;
        Vec3 end = pose.position().add(sampleDirection(pose, ray, Math.clamp(rays, 1, MAX_RAYS)).scale(length));
        return traceSegment(level, pose.position(), end, length, filter, scene, true, ignoredEntity);
    }
    private static Result traceSegment(Level level, Vec3 start, Vec3 end, double length, Filter filter, @Nullable ViewReference scene, boolean includeEntities, @Nullable UUID ignoredEntity) { return traceSegment(level, start, end, length, filter, scene, includeEntities, ignoredEntity, false); }
    /**
     * Casts a straight ray along pose.forward() and unions each block's interaction shape into its
     * shape, so hits on either shape count.
     */
    public static Result traceInteraction(Level level, ViewPose pose, double requestedLength, Filter filter, @Nullable ViewReference scene, @Nullable UUID ignoredEntity) {
        double length = Double.isFinite(requestedLength) ? Math.clamp(requestedLength, 0, MAX_LENGTH) : 0;
        return traceSegment(level, pose.position(), pose.position().add(pose.forward().scale(length)), length, filter, scene, true, ignoredEntity, true);
    }
    /**
     * Starts from a miss at the end point and lets each space improve it. The world pass runs
     * first. Each sub-level whose bounds touch the segment's box, grown by one block, then gets
     * its own pass with the current best, so a nearer hit in any space shortens the later
     * searches. A zero length or null level returns the miss untouched.
     */
    public static Result traceSegment(Level level, Vec3 start, Vec3 end, double length, Filter filter, @Nullable ViewReference scene, boolean includeEntities, @Nullable UUID ignoredEntity, boolean interactionShapes) {
        Result best = Result.miss(end, length);
        if (length == 0 || level == null) return best;
        best = traceSpace(level, null, start, end, filter, scene, best, includeEntities, ignoredEntity, interactionShapes);
        for (SubLevel sub : SableTransformApi.intersecting(level, new AABB(start, end).inflate(1.0))) best = traceSpace(sub.getLevel(), sub, start, end, filter, scene, best, includeEntities, ignoredEntity, interactionShapes);
        return best;
    }
    /**
     * Spreads rays over the view cone in a spiral. Ray 0, or any ray when there is only one, is
     * the forward direction. Ray i turns by a fixed angle per index, and its offset is
     * sqrt(i/(rays-1)) times the half-FOV tangent: with 5 rays, ray 1 sits at half the edge offset
     * and ray 4 on the cone edge. The vector is built looking down -Z and then rotated by the pose
     * orientation.
     */
    public static Vec3 sampleDirection(ViewPose pose, int ray, int rays) {
        if (ray <= 0 || rays <= 1) return pose.forward(); double angle = ray * 2.399963229728653d, radius = Math.sqrt(ray / (double) Math.max(1, rays - 1)), tangent = Math.tan(Math.toRadians(pose.fov() * 0.5d)) * radius;
        Vector3d direction = pose.orientation().transform(new Vector3d(Math.cos(angle) * tangent, Math.sin(angle) * tangent, -1)).normalize(); return new Vec3(direction.x, direction.y, direction.z);
    }
    /**
     * Tests one space, the world when logicalSubLevel is null. Start and end are converted to
     * local space, and the end is pulled in to the current best hit, so only nearer hits are
     * searched.
     */
    private static Result traceSpace(Level level, @Nullable SubLevel logicalSubLevel, Vec3 start, Vec3 end, Filter filter, @Nullable ViewReference scene, Result best, boolean includeEntities, @Nullable UUID ignoredEntity, boolean interactionShapes) {
        Vec3 localStart = SableTransformApi.toLocalPosition(logicalSubLevel, start); Vec3 localEnd = SableTransformApi.toLocalPosition(logicalSubLevel, best.hit() ? best.position() : end);
        Vec3 rayStart = localStart; Vec3 rayEnd = localEnd;
        // For sub-levels, block traversal is limited to the plot box. Its max corners are
        // inclusive block coordinates, so adding 1 covers the last block, and the tiny inflation
        // keeps hits that lie exactly on the box faces.
        boolean clippedToPlot = true;
        if (logicalSubLevel != null) {
            BoundingBox3ic bounds = logicalSubLevel.getPlot().getBoundingBox();
            RayBounds.Segment clipped = RayBounds.clip(new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX()+1, bounds.maxY()+1, bounds.maxZ()+1).inflate(1.0E-7), localStart, localEnd);
            // If the segment misses the plot, only entity testing remains; with entities off the
            // pass ends here.
            if (clipped == null && !includeEntities) return best;
            clippedToPlot = clipped != null;
            if (clipped != null) { rayStart = clipped.from(); rayEnd = clipped.to(); }
        }
        final Level traversalLevel = level;
        UUID logicalId = logicalSubLevel == null ? null : logicalSubLevel.getUniqueId(); ViewRaycast.Filter localFilter = filter.shared();
        // Each pass starts a fresh terrain view on its own level; it supplies both the traversal
        // states and the shape lookups.
        LoadedTerrainAccess terrain = new LoadedTerrainAccess(); terrain.beginTick(traversalLevel);
        BlockGetter shapes = new LoadedBlocks(traversalLevel, terrain);
        // traverseBlocks walks cells along the clipped segment and stops at the first non-null
        // result; the miss function returns null, so block is null when nothing is hit.
        Result block = !clippedToPlot ? null : BlockGetter.traverseBlocks(rayStart, rayEnd, terrain, (testContext, cell) -> {
            // Skips the cell the scene reference points at, but only in the space it belongs to.
            if (scene != null && Objects.equals(logicalId, scene.subLevelId()) && cell.equals(scene.blockPos())) return null;
            // World cells that belong to a sub-level are traced in that sub-level's own space.
            if (logicalSubLevel == null && SableLevelApi.containing(traversalLevel, cell) != null) return null;
            BlockState state = testContext.blockState(cell);
            // A null state (nothing loaded there), air or a block the filter rejects lets the walk
            // continue.
            if (state == null || state.isAir() || !localFilter.accepts(traversalLevel, state, logicalId)) return null;
            VoxelShape shape = state.getShape(shapes, cell);
            if (interactionShapes) shape = Shapes.or(shape, state.getInteractionShape(shapes, cell));
            // Clipping the shape against the unclipped local segment keeps the hit point exact
            // even when traversal was limited to the plot.
            BlockHitResult hit = shape.clip(localStart, localEnd, cell);
            if (hit == null) return null;
            // Distance is measured in world space from the original start, so results from
            // different spaces compare directly.
            Vec3 world = SableTransformApi.toWorldPosition(logicalSubLevel, hit.getLocation());
            return new Result("block", world, start.distanceTo(world), cell.immutable(), state, logicalId, "", "", hit.getDirection().getSerializedName());
        }, ignored -> null);
        // A block wins a tie with the current best, including a miss at the same distance.
        if (block != null && block.distance() <= best.distance()) best = block;
        if (!includeEntities) return best;
        // Candidates come from the local segment's box grown by one block and must be alive and
        // pickable.
        for (Entity entity : SableEntityQueryApi.localEntities(traversalLevel, new AABB(localStart, localEnd).inflate(1.0), candidate -> candidate.isAlive() && candidate.isPickable())) {
            if (entity.getUUID().equals(ignoredEntity)) continue;
            // Each entity is tested only in the space it rides in, so an entity aboard a sub-level
            // is skipped by the world pass and the reverse.
            SubLevel rider = SableLevelApi.containing(entity); if (!Objects.equals(logicalId, rider == null ? null : rider.getUniqueId())) continue;
            // For filtering and reporting, an entity that rides no sub-level may still be linked
            // to the one tracking it.
            SubLevel entitySubLevel = rider == null ? SableLevelApi.tracking(entity) : rider; UUID subLevelId = entitySubLevel == null ? null : entitySubLevel.getUniqueId();
            if (!localFilter.accepts(traversalLevel, entity, subLevelId)) continue;
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            // A start inside the pick box counts as a hit at the start point.
            Optional<Vec3> hit = box.contains(localStart) ? Optional.of(localStart) : box.clip(localStart, localEnd); if (hit.isEmpty()) continue;
            Vec3 world = SableTransformApi.toWorldPosition(logicalSubLevel, hit.get()); double distance = start.distanceTo(world);
            // An entity must be strictly nearer than an existing hit; against a miss, an equal
            // distance still wins.
            if (distance > best.distance() || (distance == best.distance() && best.hit())) continue;
            // The local block position is taken in the entity's own sub-level, which can differ
            // from this pass's space for a tracked entity.
            best = new Result("entity", world, distance, BlockPos.containing(SableTransformApi.toLocalPosition(entitySubLevel, world)), null, subLevelId, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(), entity.getUUID().toString(), "");
        }
        return best;
    }
    // Block getter over loaded terrain only; positions without a loaded state read as air.
    private record LoadedBlocks(Level level, LoadedTerrainAccess terrain) implements BlockGetter {
        /**
         * Block entities are read only where the terrain view has a loaded state, matching the air
         * fallback below.
         */
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return terrain.blockState(pos) == null ? null : level.getBlockEntity(pos); }
        public BlockState getBlockState(BlockPos pos) { BlockState state = terrain.blockState(pos); return state == null ? Blocks.AIR.defaultBlockState() : state; }
        public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
        public int getHeight() { return level.getHeight(); }
        public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    }
}
