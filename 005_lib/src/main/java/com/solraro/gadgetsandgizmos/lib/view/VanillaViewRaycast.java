/*
 * Default raycast provider built on vanilla block and entity geometry. trace first walks the cells
 * along the segment and takes the first block whose shape the segment clips. It then checks
 * pickable entities near the segment and keeps whichever hit is closer. details enriches a hit's
 * detail map with telemetry for the entity that was hit, if any.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.physics.EntityTelemetryApi;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

final class VanillaViewRaycast implements ViewRaycast.Provider
{
    @Override
    public ViewRaycast.Result trace(final ViewRaycast.Trace request) {
        // The starting miss sits at the segment end with distance equal to the range, so any hit
        // within range replaces it.
        ViewRaycast.Result best = ViewRaycast.Result.miss(request.end(), request.range());
        final Level level = request.level();
        if (level == null || request.range() <= 0.0) {
            return best;
        }
        final LoadedTerrainAccess terrain =
                new LoadedTerrainAccess();
        terrain.beginTick(level);
        final ViewRaycast.LoadedBlocks shapes = new ViewRaycast.LoadedBlocks(level, terrain);
        // Cells are visited from start toward end, and the first non-null result stops the walk.
        // The second lambda yields null when the end is reached without a hit.
        final ViewRaycast.Result block = BlockGetter.<ViewRaycast.Result, LoadedTerrainAccess>
                traverseBlocks(request.start(), request.end(), terrain, (access, pos) -> {
                    // The excluded reference only suppresses a block when it points at world
                    // space, meaning it has no sub-level id.
                    if (request.excluded() != null && request.excluded().subLevelId() == null
                            && request.excluded().blockPos().equals(pos)) {
                        return null;
                    }
                    final BlockState state = access.blockState(pos);
                    if (state == null || state.isAir() || !request.filter().accepts(state, null)) {
                        return null;
                    }
                    VoxelShape shape = state.getShape(shapes, pos);
                    // Interaction requests also clip against the interaction shape, so blocks with
                    // small collision shapes can still be hit.
                    if (request.interaction()) {
                        shape = Shapes.or(shape, state.getInteractionShape(shapes, pos));
                    }
                    final BlockHitResult blockHit =
                            shape.clip(request.start(), request.end(), pos);
                    // Distance is measured to the actual clip point on the shape, not to the cell.
                    return blockHit == null ? null : new ViewRaycast.Result("block", blockHit.getLocation(),
                            request.start().distanceTo(blockHit.getLocation()), pos, state, null, "",
                            "", blockHit.getDirection().getSerializedName());
                }, access -> null);
        if (block != null) {
            best = block;
        }
        if (!request.entities()) {
            return best;
        }
        // The search box spans the segment and is widened by 1 on each side to catch entities just
        // beside it.
        for (final Entity entity : level.getEntities((Entity) null,
                new AABB(request.start(), request.end()).inflate(1.0),
                val -> val.isAlive() && val.isPickable())) {
            if (entity.getUUID().equals(request.ignored()) || !request.filter().accepts(entity, null)) {
                continue;
            }
            final AABB bounds = entity.getBoundingBox().inflate(entity.getPickRadius());
            // A start point inside the inflated box counts as a hit at distance 0.
            final Optional<Vec3> hit = bounds.contains(request.start())
                    ? Optional.of(request.start()) : bounds.clip(request.start(), request.end());
            if (hit.isEmpty()) {
                continue;
            }
            final double distance = request.start().distanceTo(hit.get());
            // A tie with an existing hit keeps the earlier hit, so a block at 4.0 beats an entity
            // at 4.0. The initial miss has hit false, so an entity exactly at the range still
            // replaces it.
            if (distance > best.distance() || (distance == best.distance() && best.hit())) {
                continue;
            }
            best = new ViewRaycast.Result("entity", hit.get(), distance,
                    BlockPos.containing(hit.get()), null, null,
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                    entity.getUUID().toString(), "");
        }
        return best;
    }

    /**
     * The hit's existing details are copied first, and without a level they are returned
     * unchanged.
     */
    @Override
    public GraphValue details(
            final ViewRaycast.Result hit,
            final Level level,
            final ViewPose lens,
            final double range) {
        final Map<String, GraphValue> vals = new LinkedHashMap<>();
        ((Map<?, ?>) hit.details().value()).forEach((key, val) -> vals.put(key.toString(), (GraphValue) val));
        if (level == null) {
            return GraphValue.map(vals);
        }
        Entity target = null;
        final ServerLevel root = WorldSpaces.root(level);
        // Block hits carry a blank entity id, so no lookup happens. A malformed id is ignored, and
        // telemetry is then sampled with a null target.
        if (!hit.entityId().isBlank() && root != null) {
            try {
                target = root.getEntity(UUID.fromString(hit.entityId()));
            }
            catch (final IllegalArgumentException ignored) {
            }
        }
        // The lens up direction is the unit y axis rotated by the lens orientation.
        final Vector3d up = lens.orientation().transform(new Vector3d(0.0, 1.0, 0.0));
        final Map<String, GraphValue> telemetry = EntityTelemetryApi.sampleEntity(target, lens.position(), lens.forward(), new Vec3(up.x, up.y, up.z), level.dimension().location().toString(), range);
        vals.put("entity_details", GraphValue.map(telemetry));
        // Telemetry is stored nested under entity_details and also flattened into the top level
        // without overwriting existing keys. is_entity and local_hit_position are always
        // overwritten.
        telemetry.forEach(vals::putIfAbsent);
        vals.put("is_entity", GraphValue.bool(target != null && !target.isRemoved()));
        vals.put("local_hit_position", ViewRaycast.vector(hit.position()));
        return GraphValue.map(vals);
    }

}
