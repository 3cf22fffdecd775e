/*
 * Finds lock-on targets for a view: players, other pickable entities and Sable sub-level bodies.
 * acquire joins the targets resolved from existing raycast samples with those found by a cone
 * search. coneHits gathers candidates, sorts them by distance and confirms the nearest 32 with
 * raycasts toward probe points. hits turns raycast results into references, and resolve checks
 * each reference against the live server level and computes its world bounds. Bodies count only
 * when isTrackable finds a solid, non-ignored block in them.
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

public final class SableViewTrackingTargets
{
    /**
     * Blocks in this tag are treated like air when deciding whether a body has anything worth
     * tracking.
     */
    public static final TagKey<Block> IGNORED_BLOCKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_tracking_ignored"));
    /**
     * Passed with ACQUISITION_HALF_ANGLE to every ViewAcquisitionCone built by acquire, so
     * changing either widens or narrows all cone searches.
     */
    public static final double ACQUISITION_RADIUS = 1.5;
    public static final double ACQUISITION_HALF_ANGLE = 15.0;

    private SableViewTrackingTargets()
    {
    }

    /**
     * Only server-side, unremoved bodies with a plot qualify. Chunks are walked in plot order and
     * the first qualifying block returns true, so a null chunk met before any such block makes the
     * whole body untrackable.
     */
    public static boolean isTrackable(@Nullable final SubLevel body)
    {
        if (body == null || body.isRemoved() || body.getLevel().isClientSide || body.getPlot() == null)
        {
            return false;
        }
        for (final PlotChunkHolder holder : body.getPlot().getLoadedChunks())
        {
            final LevelChunk chunk = holder.getChunk();
            if (chunk == null)
            {
                return false;
            }
            for (final LevelChunkSection section : chunk.getSections())
            {
                // maybeHas checks the section palette, which can report a block that is no longer
                // placed, so only sections it rules out are skipped and the rest are scanned cell
                // by cell.
                if (section.hasOnlyAir() || !section.maybeHas(blockState -> !blockState.isAir() && !blockState.is(IGNORED_BLOCKS)))
                {
                    continue;
                }
                // The scan stops at the first qualifying cell, at most 16 × 16 × 16 = 4096 lookups
                // per section.
                for (int y = 0; y < 16; y++)
                {
                    for (int z = 0; z < 16; z++)
                    {
                        for (int x = 0; x < 16; x++)
                        {
                            final BlockState state = section.getBlockState(x, y, z);
                            if (!state.isAir() && !state.is(IGNORED_BLOCKS))
                            {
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
     * Sample hits come first in the result and cone hits follow. The same reference can appear in
     * both parts, because nothing here removes duplicates.
     */
    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> acquire(
            final Level level,
            final ViewPose pose,
            final double length,
            final ViewRaycast.Filter filter,
            @Nullable final ViewReference excluded,
            final List<ViewRaycast.Result> samples)
    {
        final UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        final List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = new ArrayList<>(hits(level, samples, filter, excludedBody));
        // A NaN or infinite length gives range 0, which makes coneHits return nothing. Finite
        // values are clamped, so 5000 becomes 1024 and -3 becomes 0.
        final double range = Double.isFinite(length) ? Math.clamp(length, 0.0, 1024.0) : 0.0;
        targets.addAll(coneHits(level, new ViewAcquisitionCone(pose.position(), pose.forward(), range,
                ACQUISITION_RADIUS, ACQUISITION_HALF_ANGLE), filter, excluded));
        return List.copyOf(targets);
    }

    /**
     * Limits how many candidates, nearest first, get raycast confirmation per coneHits call.
     */
    private static final int MAX_CONE_CANDIDATES = 32;

    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> coneHits(
            final Level level, final ViewAcquisitionCone cone, final ViewRaycast.Filter filter, @Nullable final ViewReference excluded)
    {
        if (level == null || level.isClientSide || cone.range() <= 0.0)
        {
            return List.of();
        }
        final ServerLevel root = SableLevelApi.serverLevel(level);
        if (root == null)
        {
            return List.of();
        }
        final UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        final List<Candidate> candidates = new ArrayList<>();
        // Every player in the level is considered, not just those inside the cone bounds;
        // addCandidate drops the ones the cone does not reach.
        for (final ServerPlayer player : root.players())
        {
            final ViewTargetLock.Target<ViewTrackingTargets.Reference> target = resolve(
                    root, new ViewTrackingTargets.Reference(player.getUUID(), null, null), filter, excludedBody);
            if (target != null)
            {
                addCandidate(candidates, cone, target);
            }
        }
        // Players are filtered out here because the loop above already covered them. Both loops
        // store the entity UUID in the playerId slot of the reference.
        for (final Entity entity : root.getEntities((Entity) null, cone.bounds(),
                found -> !(found instanceof Player) && found.isAlive() && found.isPickable() && !found.isSpectator()))
        {
            final ViewTargetLock.Target<ViewTrackingTargets.Reference> target = resolve(
                    root, new ViewTrackingTargets.Reference(entity.getUUID(), null, null), filter, excludedBody);
            if (target != null)
            {
                addCandidate(candidates, cone, target);
            }
        }
        for (final SubLevel body : SableTransformApi.intersecting(root, cone.bounds()))
        {
            // The excluded body is skipped for the cone, and only the first world bound of a body
            // is used as its box.
            if (body.getUniqueId().equals(excludedBody) || !isTrackable(body))
            {
                continue;
            }
            final List<AABB> bounds = SableAssemblyHullApi
                    .sample(body, List.of(body)).worldBounds();
            if (!bounds.isEmpty())
            {
                addCandidate(candidates, cone, new ViewTargetLock.Target<>(
                        new ViewTrackingTargets.Reference(null, body.getUniqueId(), null), bounds.getFirst()));
            }
        }
        // Squared distance from the cone origin to each target box puts the nearest candidate
        // first.
        candidates.sort(Comparator.comparingDouble(entry -> ViewTargetLock.distanceSquared(cone.origin(), entry.target().bounds())));
        // For example 50 candidates leave the first 32; fewer than 32 are all kept.
        final List<Candidate> nearest = candidates.subList(0, Math.min(MAX_CONE_CANDIDATES, candidates.size()));
        for (final Candidate candidate : nearest)
        {
            // Each probe point is confirmed by a raycast; the first hit that lands on the
            // candidate itself and inside the cone decides the target.
            for (final Vec3 point : probePoints(candidate))
            {
                // Points outside the cone are skipped, and so are points within 1e-6 of the
                // origin, since a ray toward them has no usable direction.
                if (!cone.contains(point) || point.distanceToSqr(cone.origin()) < 1.0E-12)
                {
                    continue;
                }
                // The ray reaches 0.05 past the probe point so that a point on a surface is
                // actually struck, but never beyond the cone range.
                final double length = Math.min(cone.range(), cone.origin().distanceTo(point) + 0.05);
                final ViewRaycast.Result hit = ViewRaycast.traceToward(root, cone.origin(), point, length, filter, excluded);
                final ViewTrackingTargets.Reference ref = candidate.target().key();
                // An entity matches only if the hit is that same entity. A body matches on any
                // block hit of that sub-level.
                final boolean matches = ref.playerId() != null
                        ? "entity".equals(hit.kind()) && ref.playerId().toString().equals(hit.entityId())
                        : "block".equals(hit.kind()) && ref.bodyId().equals(hit.subLevelId());
                if (!matches || !cone.contains(hit.position()))
                {
                    continue;
                }
                // The hit is resolved again through hits because the cone candidate for a body has
                // no block position, and resolve rejects body references without one. The returned
                // target therefore carries the block that was struck.
                final List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = hits(root, List.of(hit), filter, excludedBody);
                if (!targets.isEmpty())
                {
                    return targets;
                }
            }
        }
        return List.of();
    }

    /**
     * cone.point returns a point of the box that the cone reaches, or null; targets with null are
     * never candidates.
     */
    private static void addCandidate(
            final List<Candidate> candidates,
            final ViewAcquisitionCone cone,
            final ViewTargetLock.Target<ViewTrackingTargets.Reference> target)
    {
        final Vec3 point = cone.point(target.bounds());
        if (point != null)
        {
            candidates.add(new Candidate(target, point));
        }
    }

    /**
     * The first points tried are the cone point and then the box centre. For entities, the third
     * point is 15% of the height below the top; a 1.8-tall box gives 0.27 below maxY. Bodies
     * instead get eight points 85% of the way from the centre to each corner, with index bits 0, 1
     * and 2 choosing max x, y and z.
     */
    private static List<Vec3> probePoints(final Candidate candidate)
    {
        final List<Vec3> points = new ArrayList<>();
        points.add(candidate.point());
        final AABB bounds = candidate.target().bounds();
        final Vec3 center = bounds.getCenter();
        points.add(center);
        if (candidate.target().key().playerId() != null)
        {
            points.add(new Vec3(center.x, bounds.maxY - bounds.getYsize() * 0.15, center.z));
            return points;
        }
        for (int index = 0; index < 8; index++)
        {
            final Vec3 corner = new Vec3((index & 1) == 0 ? bounds.minX : bounds.maxX,
                    (index & 2) == 0 ? bounds.minY : bounds.maxY,
                    (index & 4) == 0 ? bounds.minZ : bounds.maxZ);
            points.add(center.lerp(corner, 0.85));
        }
        return points;
    }

    private record Candidate(ViewTargetLock.Target<ViewTrackingTargets.Reference> target, Vec3 point)
    {
    }

    /**
     * Results keep input order. Entity hits with an id that is not a UUID are dropped, and so are
     * block hits outside any sub-level and hits of any other kind.
     */
    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> hits(
            final Level level,
            final List<ViewRaycast.Result> hits,
            final ViewRaycast.Filter filter,
            @Nullable final UUID excludedBody)
    {
        final List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = new ArrayList<>();
        for (final ViewRaycast.Result hit : hits)
        {
            final ViewTrackingTargets.Reference ref;
            if ("entity".equals(hit.kind()))
            {
                try
                {
                    ref = new ViewTrackingTargets.Reference(UUID.fromString(hit.entityId()), null, null);
                }
                catch (final IllegalArgumentException err)
                {
                    continue;
                }
            }
            else if ("block".equals(hit.kind()) && hit.subLevelId() != null)
            {
                ref = new ViewTrackingTargets.Reference(null, hit.subLevelId(), hit.localBlockPos());
            }
            else
            {
                continue;
            }
            final ViewTargetLock.Target<ViewTrackingTargets.Reference> target = resolve(level, ref, filter, excludedBody);
            if (target != null)
            {
                targets.add(target);
            }
        }
        return List.copyOf(targets);
    }

    /**
     * Entity references are looked up by UUID, with a fallback to the player list. Body references
     * need a block position, and that block must still be non-air and pass the filter.
     */
    @Nullable
    public static ViewTargetLock.Target<ViewTrackingTargets.Reference> resolve(
            final Level level,
            final ViewTrackingTargets.Reference ref,
            final ViewRaycast.Filter filter,
            @Nullable final UUID excludedBody)
    {
        if (level == null || level.isClientSide || ref == null)
        {
            return null;
        }
        final ServerLevel root = SableLevelApi.serverLevel(level);
        if (root == null)
        {
            return null;
        }
        if (ref.playerId() != null)
        {
            Entity entity = root.getEntity(ref.playerId());
            if (entity == null)
            {
                entity = root.getPlayerByUUID(ref.playerId());
            }
            if (entity == null || !entity.isAlive() || entity.isSpectator() || !entity.isPickable())
            {
                return null;
            }
            final SubLevel owner = SableLevelApi.containing(entity);
            // The filter sees the body the entity is inside, or failing that the body it is
            // tracked by. The bounds below are transformed through owner only.
            final SubLevel carried = owner == null ? SableLevelApi.tracking(entity) : owner;
            if (!filter.accepts(level, entity, carried == null ? null : carried.getUniqueId()))
            {
                return null;
            }
            final AABB local = entity.getBoundingBox();
            AABB world = null;
            // All eight corners of the local box are mapped and merged, because a rotated box's
            // world AABB must enclose every mapped corner.
            for (int index = 0; index < 8; index++)
            {
                final Vec3 point = SableTransformApi.toWorldPosition(owner, new Vec3(
                        (index & 1) == 0 ? local.minX : local.maxX,
                        (index & 2) == 0 ? local.minY : local.maxY,
                        (index & 4) == 0 ? local.minZ : local.maxZ));
                final AABB corner = new AABB(point, point);
                world = world == null ? corner : world.minmax(corner);
            }
            return new ViewTargetLock.Target<>(ref, world);
        }
        // excludedBody is checked only for body references; entities on the excluded body still
        // resolve.
        if (ref.bodyId() == null || ref.bodyId().equals(excludedBody) || ref.blockPos() == null)
        {
            return null;
        }
        final SubLevel body = SableLevelApi.subLevel(root, ref.bodyId());
        if (!isTrackable(body))
        {
            return null;
        }
        // A fresh accessor is started on the body's own level before the block at the stored local
        // position is read.
        final LoadedTerrainAccess terrain = new LoadedTerrainAccess();
        terrain.beginTick(body.getLevel());
        final BlockState state = terrain.blockState(ref.blockPos());
        if (state == null || state.isAir() || !filter.accepts(level, state, ref.bodyId()))
        {
            return null;
        }
        final List<AABB> bounds = SableAssemblyHullApi
                .sample(body, List.of(body)).worldBounds();
        return bounds.isEmpty() ? null : new ViewTargetLock.Target<>(ref, bounds.getFirst());
    }
}
