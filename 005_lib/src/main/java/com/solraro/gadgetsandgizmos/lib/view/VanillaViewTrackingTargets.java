/*
 * Turns raycast samples and a cone search around the view direction into lock targets for view
 * tracking. acquire converts the sampled hits first, then clamps the view length into a cone range
 * and adds the best cone target. coneHits gathers players and entities whose bounds the cone
 * touches. It sorts them by distance and traces from the cone origin toward probe points on each
 * one until a trace lands on that candidate. Both paths end in resolve, which only turns
 * references with a player id into a target carrying the entity's current bounding box.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves view tracking targets from raycast samples and from players and entities inside an
 * acquisition cone. Only player and entity references resolve to targets.
 */
public final class VanillaViewTrackingTargets {
    /** Blocks tagged to be ignored by view tracking. */
    public static final TagKey<Block> IGNORED_BLOCKS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_tracking_ignored"));
    /** Radius of the acquisition cone. */
    public static final double ACQUISITION_RADIUS = 1.5;
    /** Half-angle of the acquisition cone. */
    public static final double ACQUISITION_HALF_ANGLE = 15.0;
    /**
     * Caps how many candidates are traced. A crowded cone therefore costs at most 32 candidates'
     * worth of raycasts, at up to ten probe points each.
     */
    private static final int MAX_CONE_CANDIDATES = 32;

    private VanillaViewTrackingTargets() {}

    /** Resolves sampled hits plus the first visible target inside the acquisition cone. */
    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> acquire(
            Level level, ViewPose pose, double length, ViewRaycast.Filter filter,
            @Nullable ViewReference excluded, List<ViewRaycast.Result> samples) {
        // Hit conversion receives only the sub-level id of the excluded reference, while the cone
        // traces receive the full reference.
        UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = new ArrayList<>(hits(
                level, samples, filter, excludedBody));
        // A non-finite length becomes 0, which makes coneHits return nothing. A finite length is
        // clamped, so 2000 gives 1024 and -3 gives 0.
        double range = Double.isFinite(length) ? Math.clamp(length, 0.0, 1024.0) : 0.0;
        targets.addAll(coneHits(level, new ViewAcquisitionCone(pose.position(), pose.forward(), range,
                ACQUISITION_RADIUS, ACQUISITION_HALF_ANGLE), filter, excluded));
        // Sampled hits come first and the cone target last, returned as an unmodifiable copy.
        return List.copyOf(targets);
    }

    /** Resolves the nearest player or entity inside the cone that a trace actually reaches. */
    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> coneHits(
            Level level, ViewAcquisitionCone cone, ViewRaycast.Filter filter,
            @Nullable ViewReference excluded) {
        // Cone acquisition runs only on the server, and a range of zero or less turns it off.
        if (level == null || level.isClientSide || cone.range() <= 0.0) return List.of();
        ServerLevel root = WorldSpaces.root(level);
        if (root == null) return List.of();
        UUID excludedBody = excluded == null ? null : excluded.subLevelId();
        List<Candidate> candidates = new ArrayList<>();
        // Every player in the root level is considered, not only those inside the cone bounds. The
        // entity query below excludes players, so nobody is added twice.
        for (ServerPlayer player : root.players()) {
            var target = resolve(root, new ViewTrackingTargets.Reference(player.getUUID(), null, null),
                    filter, excludedBody);
            if (target != null) addCandidate(candidates, cone, target);
        }
        for (Entity entity : root.getEntities((Entity) null, cone.bounds(),
                e -> !(e instanceof Player) && e.isAlive() && e.isPickable() && !e.isSpectator())) {
            var target = resolve(root, new ViewTrackingTargets.Reference(entity.getUUID(), null, null),
                    filter, excludedBody);
            if (target != null) addCandidate(candidates, cone, target);
        }
        // Probe only a bounded number of candidates, nearest first.
        candidates.sort(Comparator.comparingDouble(candidate ->
                ViewTargetLock.distanceSquared(cone.origin(), candidate.target().bounds())));
        // Candidates are tried nearest first, and at most MAX_CONE_CANDIDATES of them. The first
        // probe whose trace lands on its candidate wins, so at most one target is returned.
        for (Candidate candidate : candidates.subList(0, Math.min(MAX_CONE_CANDIDATES, candidates.size()))) {
            for (Vec3 point : probePoints(candidate)) {
                // Points outside the cone are skipped, as are points within about 1e-6 of the
                // origin, where a trace would have no direction.
                if (!cone.contains(point) || point.distanceToSqr(cone.origin()) < 1.0e-12) continue;
                // The trace runs 0.05 past the probe point so it can reach the target's surface,
                // but never past the cone range. A point 4.0 away in a cone of range 10 traces
                // 4.05.
                double length = Math.min(cone.range(), cone.origin().distanceTo(point) + 0.05);
                ViewRaycast.Result hit = ViewRaycast.traceToward(root, cone.origin(), point, length,
                        filter, excluded);
                ViewTrackingTargets.Reference reference = candidate.target().key();
                // A player reference matches only an entity hit with the same UUID string; any
                // other reference needs a block hit on its body. Any other hit, such as an
                // occluding block, rejects this probe.
                boolean matches = reference.playerId() != null
                        ? "entity".equals(hit.kind()) && reference.playerId().toString().equals(hit.entityId())
                        : "block".equals(hit.kind()) && reference.bodyId().equals(hit.subLevelId());
                // The hit position itself must also lie inside the cone, not just the probe point.
                if (!matches || !cone.contains(hit.position())) continue;
                List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = hits(
                        root, List.of(hit), filter, excludedBody);
                if (!targets.isEmpty()) return targets;
            }
        }
        return List.of();
    }

    /**
     * A target is kept only when the cone yields a point for its bounds, and that point becomes
     * its first probe.
     */
    private static void addCandidate(List<Candidate> candidates, ViewAcquisitionCone cone,
            ViewTargetLock.Target<ViewTrackingTargets.Reference> target) {
        Vec3 point = cone.point(target.bounds());
        if (point != null) candidates.add(new Candidate(target, point));
    }

    /**
     * Probe points come in order: the cone point, then the box center, then either one head-height
     * point for players or eight inset corners for everything else.
     */
    private static List<Vec3> probePoints(Candidate candidate) {
        List<Vec3> points = new ArrayList<>();
        points.add(candidate.point());
        AABB bounds = candidate.target().bounds();
        Vec3 center = bounds.getCenter();
        points.add(center);
        if (candidate.target().key().playerId() != null) {
            // Head height is 15% below the top of the box, so for a box 1.8 tall the point sits at
            // maxY - 0.27.
            points.add(new Vec3(center.x, bounds.maxY - bounds.getYsize() * 0.15, center.z));
            return points;
        }
        // The low three bits of i choose min or max on X, Y and Z, so i = 5 gives (maxX, minY,
        // maxZ).
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3((i & 1) == 0 ? bounds.minX : bounds.maxX,
                    (i & 2) == 0 ? bounds.minY : bounds.maxY, (i & 4) == 0 ? bounds.minZ : bounds.maxZ);
            // Corners pulled slightly toward the center.
            points.add(center.lerp(corner, 0.85));
        }
        return points;
    }

    private record Candidate(ViewTargetLock.Target<ViewTrackingTargets.Reference> target, Vec3 point) {}

    /** Converts raycast samples into resolved targets. */
    public static List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> hits(
            Level level, List<ViewRaycast.Result> hits, ViewRaycast.Filter filter,
            @Nullable UUID excludedBody) {
        List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> targets = new ArrayList<>();
        for (ViewRaycast.Result hit : hits) {
            ViewTrackingTargets.Reference reference = null;
            // Entity hits carry their id as a string, and a malformed UUID skips only that one
            // sample.
            if ("entity".equals(hit.kind())) {
                try {
                    reference = new ViewTrackingTargets.Reference(UUID.fromString(hit.entityId()), null, null);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
            } else if ("block".equals(hit.kind()) && hit.subLevelId() != null) {
                reference = new ViewTrackingTargets.Reference(null, hit.subLevelId(), hit.localBlockPos());
            }
            if (reference == null) continue;
            // resolve decides whether a reference becomes a target and returns null for anything
            // but a player-id reference.
            var target = resolve(level, reference, filter, excludedBody);
            if (target != null) targets.add(target);
        }
        return List.copyOf(targets);
    }

    /**
     * Looks the id up as any entity first and then as a player. It returns a target only for a
     * living, pickable non-spectator that the filter accepts, and returns null for references
     * without a player id.
     */
    @Nullable
    public static ViewTargetLock.Target<ViewTrackingTargets.Reference> resolve(
            Level level, ViewTrackingTargets.Reference reference, ViewRaycast.Filter filter, @Nullable UUID excludedBody) {
        ServerLevel root = WorldSpaces.root(level);
        if (root == null || reference == null) return null;
        if (reference.playerId() != null) {
            Entity entity = root.getEntity(reference.playerId());
            if (entity == null) entity = root.getPlayerByUUID(reference.playerId());
            if (entity == null || !entity.isAlive() || entity.isSpectator()
                    || !entity.isPickable() || !filter.accepts(entity, null)) return null;
            return new ViewTargetLock.Target<>(reference, entity.getBoundingBox());
        }
        return null;
    }
}
