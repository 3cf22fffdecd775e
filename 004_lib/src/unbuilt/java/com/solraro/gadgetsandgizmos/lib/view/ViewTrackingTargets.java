/*
 * Finds the players, entities and sub-level bodies that a server-side view can lock onto,
 * producing targets keyed by a Reference with a world-space box. Ray samples are turned into
 * targets through hits, and each hit goes through resolve, which re-reads the live entity or block
 * and applies the filter. Cone acquisition gathers every candidate, keeps the nearest ones, and
 * confirms one of them with a raytrace toward its probe points. The whole path works only on the
 * server; on a client level every entry point returns an empty list or null.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyHullApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Server-side lookup of players, entities and sub-level bodies that a view can track. */
public final class ViewTrackingTargets {
    /**
     * Blocks with this tag do not count as content when isTrackable decides whether a body has
     * anything to track.
     */
    public static final TagKey<Block> IGNORED_BLOCKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_tracking_ignored"));
    /**
     * Passed to the acquisition cone together with ACQUISITION_HALF_ANGLE; acquire uses both for
     * every cone query.
     */
    public static final double ACQUISITION_RADIUS = 1.5;
    public static final double ACQUISITION_HALF_ANGLE = 15.0;
    /**
     * At most this many of the nearest candidates are raytraced, which bounds the number of traces
     * per acquisition.
     */
    private static final int MAX_CONE_CANDIDATES = 32;

    private ViewTrackingTargets() {
    }

    /**
     * True only for a live, server-side body whose plot has at least one non-air block outside
     * IGNORED_BLOCKS. If any loaded chunk holder has no chunk, the result is false even when other
     * chunks hold blocks.
     */
    public static boolean isTrackable(@Nullable SubLevel body) {
        if (body == null || body.isRemoved() || body.getLevel().isClientSide || body.getPlot() == null) {
            return false;
        }
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                return false;
            }
            for (LevelChunkSection section : chunk.getSections()) {
                // The palette check with maybeHas skips whole sections cheaply. Only sections that
                // may hold a qualifying block are scanned cell by cell, and the scan returns on
                // the first match.
                if (section.hasOnlyAir() || !section.maybeHas(block -> !block.isAir() && !block.is(IGNORED_BLOCKS))) {
                    continue;
                }
                for (int y = 0; y < 16; ++y) {
                    for (int z = 0; z < 16; ++z) {
                        for (int x = 0; x < 16; ++x) {
                            BlockState state = section.getBlockState(x, y, z);
                            if (!state.isAir() && !state.is(IGNORED_BLOCKS)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ray-sample targets come first in the result and cone targets are appended after them. The
     * two groups are not merged, so the same target can appear in both.
     */
    public static List<ViewTargetLock.Target<Reference>> acquire(
            Level level, ViewPose pose, double length, ViewRaycast.Filter filter,
            @Nullable ViewReference excluded, List<ViewRaycast.Result> samples) {
        UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        List<ViewTargetLock.Target<Reference>> targets =
                new ArrayList<>(hits(level, samples, filter, excludedBody));
        // A non-finite length gives range 0, which makes coneHits return nothing; other lengths
        // are clamped, for example 2000 becomes 1024 and -3 becomes 0.
        double range = Double.isFinite(length) ? Math.clamp(length, 0.0, 1024.0) : 0.0;
        targets.addAll(coneHits(level, new ViewAcquisitionCone(
                pose.position(), pose.forward(), range, ACQUISITION_RADIUS, ACQUISITION_HALF_ANGLE), filter, excluded));
        return List.copyOf(targets);
    }

    public static List<ViewTargetLock.Target<Reference>> coneHits(
            Level level, ViewAcquisitionCone cone, ViewRaycast.Filter filter,
            @Nullable ViewReference excluded) {
        if (level == null || level.isClientSide || cone.range() <= 0.0) {
            return List.of();
        }
        // Every lookup below runs against the root server level, not the level that was passed in.
        ServerLevel root = SableLevelApi.serverLevel(level);
        if (root == null) {
            return List.of();
        }
        UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        List<Candidate> candidates = new ArrayList<>();
        // Players are taken from the whole level without a bounds filter, while other entities and
        // bodies are pre-filtered by the cone's bounding box.
        for (ServerPlayer player : root.players()) {
            ViewTargetLock.Target<Reference> target =
                    resolve(root, new Reference(player.getUUID(), null, null), filter, excludedBody);
            if (target != null) {
                addCandidate(candidates, cone, target);
            }
        }
        for (Entity entity : root.getEntities((Entity) null, cone.bounds(),
                e -> !(e instanceof Player) && e.isAlive() && e.isPickable() && !e.isSpectator())) {
            ViewTargetLock.Target<Reference> target =
                    resolve(root, new Reference(entity.getUUID(), null, null), filter, excludedBody);
            if (target != null) {
                addCandidate(candidates, cone, target);
            }
        }
        // Bodies are added directly with their first hull box instead of through resolve. Their
        // Reference has no block position, so resolve would reject it.
        for (SubLevel body : SableTransformApi.intersecting(root, cone.bounds())) {
            if (body.getUniqueId().equals(excludedBody) || !isTrackable(body)) {
                continue;
            }
            List<AABB> bounds = SableAssemblyHullApi.sample(
                    body, List.of(body)).worldBounds();
            if (!bounds.isEmpty()) {
                addCandidate(candidates, cone, new ViewTargetLock.Target<>(
                        new Reference(null, body.getUniqueId(), null), bounds.getFirst()));
            }
        }
        // The nearest candidates by squared distance from the cone origin to their box are tried
        // first, and the first one confirmed by a trace wins.
        candidates.sort(Comparator.comparingDouble(candidate ->
                ViewTargetLock.distanceSquared(cone.origin(), candidate.target().bounds())));
        for (Candidate candidate : candidates.subList(0, Math.min(MAX_CONE_CANDIDATES, candidates.size()))) {
            for (Vec3 point : probePoints(candidate)) {
                // Points outside the cone are skipped, and so are points within about 1e-6 of the
                // origin, because they give no direction to trace along.
                if (!cone.contains(point) || point.distanceToSqr(cone.origin()) < 1.0E-12) {
                    continue;
                }
                // The trace reaches 0.05 past the probe point so that it can land on the surface.
                // For a point 10 away with range 1024, the length is 10.05.
                double length = Math.min(cone.range(), cone.origin().distanceTo(point) + 0.05);
                ViewRaycast.Result hit =
                        ViewRaycast.traceToward(root, cone.origin(), point, length, filter, excluded);
                Reference ref = candidate.target().key();
                // Entity candidates match when the hit entity id equals their UUID string. Body
                // candidates match when a block hit lies on the same sub-level.
                boolean matches = ref.playerId() != null
                        ? "entity".equals(hit.kind()) && ref.playerId().toString().equals(hit.entityId())
                        : "block".equals(hit.kind()) && ref.bodyId().equals(hit.subLevelId());
                if (matches && cone.contains(hit.position())) {
                    List<ViewTargetLock.Target<Reference>> targets =
                            hits(root, List.of(hit), filter, excludedBody);
                    if (!targets.isEmpty()) {
                        return targets;
                    }
                }
            }
        }
        return List.of();
    }

    /**
     * Candidates for which cone.point yields null are dropped. The stored point becomes the first
     * probe point.
     */
    private static void addCandidate(
            List<Candidate> candidates, ViewAcquisitionCone cone, ViewTargetLock.Target<Reference> target) {
        Vec3 point = cone.point(target.bounds());
        if (point != null) {
            candidates.add(new Candidate(target, point));
        }
    }

    /**
     * Probe order is the cone point, then the box center. Entity references add one point 15%
     * below the top of the box: for Y from 0 to 2, that point is at 1.7. Body references instead
     * add 8 points, each 85% of the way from the center to a corner.
     */
    private static List<Vec3> probePoints(Candidate candidate) {
        List<Vec3> points = new ArrayList<>();
        points.add(candidate.point());
        AABB bounds = candidate.target().bounds();
        Vec3 center = bounds.getCenter();
        points.add(center);
        if (candidate.target().key().playerId() != null) {
            points.add(new Vec3(center.x, bounds.maxY - bounds.getYsize() * 0.15, center.z));
            return points;
        }
        // Bit 0 of idx picks X, bit 1 picks Y and bit 2 picks Z. For example, idx 5 (binary 101)
        // gives maxX, minY and maxZ.
        for (int idx = 0; idx < 8; ++idx) {
            Vec3 corner = new Vec3(
                    (idx & 1) == 0 ? bounds.minX : bounds.maxX,
                    (idx & 2) == 0 ? bounds.minY : bounds.maxY,
                    (idx & 4) == 0 ? bounds.minZ : bounds.maxZ);
            points.add(center.lerp(corner, 0.85));
        }
        return points;
    }

    private record Candidate(ViewTargetLock.Target<Reference> target, Vec3 point) {
    }

    /**
     * Entity hits whose id does not parse as a UUID are skipped, and so are block hits off any
     * sub-level and hits of any other kind. Each remaining hit is resolved, and the result is
     * unmodifiable.
     */
    public static List<ViewTargetLock.Target<Reference>> hits(
            Level level, List<ViewRaycast.Result> hits, ViewRaycast.Filter filter,
            @Nullable UUID excludedBody) {
        List<ViewTargetLock.Target<Reference>> targets = new ArrayList<>();
        for (ViewRaycast.Result hit : hits) {
            Reference ref = null;
            if ("entity".equals(hit.kind())) {
                try {
                    ref = new Reference(UUID.fromString(hit.entityId()), null, null);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
            } else if ("block".equals(hit.kind()) && hit.subLevelId() != null) {
                ref = new Reference(null, hit.subLevelId(), hit.localBlockPos());
            }
            if (ref == null) {
                continue;
            }
            ViewTargetLock.Target<Reference> target = resolve(level, ref, filter, excludedBody);
            if (target != null) {
                targets.add(target);
            }
        }
        return List.copyOf(targets);
    }

    /**
     * Returns null unless the referenced object still exists on the server and passes the filter.
     * A reference with a player id is handled as an entity and never reaches the body branch.
     */
    public static @Nullable ViewTargetLock.Target<Reference> resolve(
            Level level, Reference ref, ViewRaycast.Filter filter, @Nullable UUID excludedBody) {
        if (level == null || level.isClientSide || ref == null) {
            return null;
        }
        ServerLevel root = SableLevelApi.serverLevel(level);
        if (root == null) {
            return null;
        }
        if (ref.playerId() != null) {
            Entity entity = root.getEntity(ref.playerId());
            // When the entity lookup finds nothing, the code falls back to the player list for the
            // same UUID.
            if (entity == null) {
                entity = root.getPlayerByUUID(ref.playerId());
            }
            if (entity == null || !entity.isAlive() || entity.isSpectator() || !entity.isPickable()) {
                return null;
            }
            SubLevel owner = SableLevelApi.containing(entity);
            // The filter is given the containing sub-level if there is one, or else the sub-level
            // the entity is tracked by.
            SubLevel carried = owner != null ? owner : SableLevelApi.tracking(entity);
            if (!filter.accepts(entity, carried == null ? null : carried.getUniqueId())) {
                return null;
            }
            AABB local = entity.getBoundingBox();
            AABB world = null;
            // All eight box corners are transformed through the owner, and their union is taken,
            // so the world box encloses the box even when the owner rotates it.
            for (int idx = 0; idx < 8; ++idx) {
                Vec3 point = SableTransformApi.toWorldPosition(owner, new Vec3(
                        (idx & 1) == 0 ? local.minX : local.maxX,
                        (idx & 2) == 0 ? local.minY : local.maxY,
                        (idx & 4) == 0 ? local.minZ : local.maxZ));
                AABB corner = new AABB(point, point);
                world = world == null ? corner : world.minmax(corner);
            }
            return new ViewTargetLock.Target<>(ref, world);
        }
        if (ref.bodyId() == null || ref.bodyId().equals(excludedBody) || ref.blockPos() == null) {
            return null;
        }
        SubLevel body = SableLevelApi.subLevel(root, ref.bodyId());
        if (!isTrackable(body)) {
            return null;
        }
        LoadedTerrainAccess terrain = new LoadedTerrainAccess();
        // The terrain reader is prepared against the body's level before the block state is read.
        terrain.beginTick(body.getLevel());
        BlockState state = terrain.blockState(ref.blockPos());
        if (state == null || state.isAir() || !filter.accepts(state, ref.bodyId())) {
            return null;
        }
        List<AABB> bounds = SableAssemblyHullApi.sample(
                body, List.of(body)).worldBounds();
        return bounds.isEmpty() ? null : new ViewTargetLock.Target<>(ref, bounds.getFirst());
    }

    /**
     * playerId is used for any entity reference. bodyId with blockPos refers to a block on a
     * sub-level. A mutable position is copied with immutable, so the caller cannot change it
     * later.
     */
    public record Reference(@Nullable UUID playerId, @Nullable UUID bodyId, @Nullable BlockPos blockPos) {
        public Reference {
            if (blockPos != null) {
                blockPos = blockPos.immutable();
            }
        }
    }
}
