/*
 * Finds view targets on the server (players, other entities and sub-level bodies) and wraps each
 * as a ViewTargetLock.Target keyed by a Reference. acquire joins the targets resolved from the
 * given raycast hits with at most one target confirmed inside the acquisition cone. coneHits
 * collects cone candidates, sorts them by distance to their boxes, traces toward probe points on
 * up to 32 of them, and stops at the first trace that lands on the expected target. resolve turns
 * a Reference back into current world bounds, or null when the target is gone, filtered out or
 * excluded. A confirmed cone hit is passed back through hits and resolve, so its key is built the
 * same way as a visual hit's key.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyHullApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.probe.LoadedTerrainAccess;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ViewTrackingTargets {
	/**
	 * Passed to ViewAcquisitionCone as its radius and half angle.
	 */
	public static final double ACQUISITION_RADIUS = 1.5;
	public static final double ACQUISITION_HALF_ANGLE = 15.0;
	/**
	 * Caps how many of the sorted candidates are traced, which bounds the trace work per call.
	 */
	private static final int MAX_CONE_CANDIDATES = 32;

	private ViewTrackingTargets() {}

	/** Collects targets from the given ray hits plus the first visible target inside the acquisition cone. */
	public static List<ViewTargetLock.Target<Reference>> acquire(Level level, ViewPose pose, double length,
		ViewRaycast.Filter filter, @Nullable ViewReference excluded, List<ViewRaycast.Result> visualHits) {
		UUID excludedBody = excluded == null ? null : excluded.subLevelId();
		List<ViewTargetLock.Target<Reference>> candidates = new ArrayList<>(hits(level, visualHits, filter, excludedBody));
		// A non-finite length gives range 0, which makes coneHits return an empty list. Finite
		// lengths are clamped to 0..1024, so 2000 becomes 1024.
		double range = Double.isFinite(length) ? Math.clamp(length, 0.0, 1024.0) : 0.0;
		candidates.addAll(coneHits(level, new ViewAcquisitionCone(pose.position(), pose.forward(), range,
			ACQUISITION_RADIUS, ACQUISITION_HALF_ANGLE), filter, excluded));
		// Ray-hit targets come first, followed by the cone hit, if there is one.
		return List.copyOf(candidates);
	}

	/**
	 * Gathers players, entities and sub-levels inside the cone, nearest first, and returns the first one
	 * whose probe points are confirmed by an unobstructed trace.
	 */
	public static List<ViewTargetLock.Target<Reference>> coneHits(Level level, ViewAcquisitionCone cone,
		ViewRaycast.Filter filter, @Nullable ViewReference excluded) {
		// Client levels and a zero range return an empty list before any query.
		if (level == null || level.isClientSide || cone.range() <= 0.0) return List.of();
		ServerLevel serverLevel = SableLevelApi.serverLevel(level);
		if (serverLevel == null) return List.of();
		UUID excludedBody = excluded == null ? null : excluded.subLevelId();
		List<Candidate> candidates = new ArrayList<>();
		// Players are taken from the whole level, not from the cone bounds. addCandidate then
		// drops those for which the cone gives no point.
		for (ServerPlayer candidate : serverLevel.players()) {
			ViewTargetLock.Target<Reference> target = resolve(
				serverLevel, new Reference(candidate.getUUID(), null, null), filter, excludedBody);
			if (target != null) addCandidate(candidates, cone, target);
		}
		// Players are left out here because the loop above already covered them.
		for (Entity candidate : serverLevel.getEntities((Entity) null, cone.bounds(),
			other -> !(other instanceof Player) && other.isAlive() && other.isPickable() && !other.isSpectator())) {
			ViewTargetLock.Target<Reference> target = resolve(
				serverLevel, new Reference(candidate.getUUID(), null, null), filter, excludedBody);
			if (target != null) addCandidate(candidates, cone, target);
		}
		for (SubLevel candidate : SableTransformApi.intersecting(serverLevel, cone.bounds())) {
			// When nothing is excluded, excludedBody is null and equals returns false, so no body
			// is skipped.
			if (candidate.getUniqueId().equals(excludedBody)) continue;
			List<AABB> bounds = SableAssemblyHullApi.sample(candidate, List.of(candidate)).worldBounds();
			if (!bounds.isEmpty()) {
				addCandidate(candidates, cone, new ViewTargetLock.Target<>(
					new Reference(null, candidate.getUniqueId(), null), bounds.getFirst()));
			}
		}
		// Squared distance from the cone origin to the nearest point of each box. An origin inside
		// a box counts as distance 0.
		candidates.sort(Comparator.comparingDouble(candidate ->
			ViewTargetLock.distanceSquared(cone.origin(), candidate.target().bounds())));
		for (Candidate candidate : candidates.subList(0, Math.min(MAX_CONE_CANDIDATES, candidates.size()))) {
			for (Vec3 point : probePoints(candidate)) {
				// Points outside the cone are skipped. So are points on the origin, which give no
				// direction to trace.
				if (!cone.contains(point) || point.distanceToSqr(cone.origin()) < 1.0E-12) continue;
				// The trace runs 0.05 past the point so that the surface at the point is reached,
				// capped at the cone range. A point 10 away with range 64 gives a length of 10.05.
				double length = Math.min(cone.range(), cone.origin().distanceTo(point) + 0.05);
				ViewRaycast.Result result = ViewRaycast.traceToward(serverLevel, cone.origin(), point,
					length, filter, excluded);
				Reference expected = candidate.target().key();
				// Entity candidates carry their UUID in playerId and must hit an entity with that
				// UUID string. Body candidates must hit a block on the same sub-level.
				boolean expectedHit = expected.playerId() != null
					? "entity".equals(result.kind()) && expected.playerId().toString().equals(result.entityId())
					: "block".equals(result.kind()) && expected.bodyId().equals(result.subLevelId());
				if (expectedHit && cone.contains(result.position())) {
					// Going through hits builds a Reference that carries the hit's local block
					// position, which resolve needs for bodies. It also applies the filter again.
					List<ViewTargetLock.Target<Reference>> hits = hits(
						serverLevel, List.of(result), filter, excludedBody);
					if (!hits.isEmpty()) return hits;
				}
			}
		}
		return List.of();
	}

	private static void addCandidate(List<Candidate> candidates, ViewAcquisitionCone cone,
		ViewTargetLock.Target<Reference> target) {
		// The cone point becomes the first probe point for this candidate.
		Vec3 point = cone.point(target.bounds());
		if (point != null) candidates.add(new Candidate(target, point));
	}

	/** Points to trace toward: the cone point, the center, then a head point for entities or inset corners for bodies. */
	private static List<Vec3> probePoints(Candidate candidate) {
		List<Vec3> points = new ArrayList<>();
		points.add(candidate.point());
		AABB bounds = candidate.target().bounds();
		Vec3 center = bounds.getCenter();
		points.add(center);
		if (candidate.target().key().playerId() != null) {
			// A head point 15% of the box height below its top. For a 1.8-tall box that is 0.27
			// below maxY.
			points.add(new Vec3(center.x, bounds.maxY - bounds.getYsize() * 0.15, center.z));
			return points;
		}
		for (int i = 0; i < 8; i++) {
			Vec3 corner = new Vec3(
				(i & 1) == 0 ? bounds.minX : bounds.maxX,
				(i & 2) == 0 ? bounds.minY : bounds.maxY,
				(i & 4) == 0 ? bounds.minZ : bounds.maxZ);
			// Each corner is pulled in to 85% of the way out from the center, so the probe sits
			// just inside the box.
			points.add(center.lerp(corner, 0.85));
		}
		return points;
	}

	/**
	 * Entity hits whose id does not parse as a UUID are skipped. Block hits count only when they
	 * lie on a sub-level, and other kinds are dropped. Input order is kept.
	 */
	public static List<ViewTargetLock.Target<Reference>> hits(Level level, List<ViewRaycast.Result> visualHits,
		ViewRaycast.Filter filter, @Nullable UUID excludedBody) {
		List<ViewTargetLock.Target<Reference>> visualTargets = new ArrayList<>();
		for (ViewRaycast.Result hit : visualHits) {
			Reference reference = null;
			if ("entity".equals(hit.kind())) {
				try {
					reference = new Reference(UUID.fromString(hit.entityId()), null, null);
				} catch (IllegalArgumentException error) {
					continue;
				}
			} else if ("block".equals(hit.kind()) && hit.subLevelId() != null) {
				reference = new Reference(null, hit.subLevelId(), hit.localBlockPos());
			}
			if (reference == null) continue;
			ViewTargetLock.Target<Reference> target = resolve(level, reference, filter, excludedBody);
			if (target != null) visualTargets.add(target);
		}
		return List.copyOf(visualTargets);
	}

	/** Resolves a reference to its current world bounds, or null if it is gone, filtered out or excluded. */
	@Nullable
	public static ViewTargetLock.Target<Reference> resolve(Level level, @Nullable Reference reference,
		ViewRaycast.Filter filter, @Nullable UUID excludedBody) {
		if (level == null || level.isClientSide || reference == null) return null;
		ServerLevel serverLevel = SableLevelApi.serverLevel(level);
		if (serverLevel == null) return null;
		if (reference.playerId() != null) {
			Entity entity = serverLevel.getEntity(reference.playerId());
			// Falls back to a player lookup by UUID when the entity lookup finds nothing.
			if (entity == null) entity = serverLevel.getPlayerByUUID(reference.playerId());
			if (entity == null || !entity.isAlive() || entity.isSpectator() || !entity.isPickable()) return null;
			SubLevel owner = SableLevelApi.containing(entity);
			// The filter sees the containing sub-level when there is one, otherwise the tracking
			// sub-level.
			SubLevel identity = owner == null ? SableLevelApi.tracking(entity) : owner;
			if (!filter.accepts(entity, identity == null ? null : identity.getUniqueId())) return null;
			AABB local = entity.getBoundingBox();
			AABB world = null;
			// Each of the 8 local box corners goes through toWorldPosition with the owner, and the
			// result is the axis-aligned box that encloses every mapped corner.
			for (int i = 0; i < 8; i++) {
				Vec3 corner = SableTransformApi.toWorldPosition(owner, new Vec3(
					(i & 1) == 0 ? local.minX : local.maxX,
					(i & 2) == 0 ? local.minY : local.maxY,
					(i & 4) == 0 ? local.minZ : local.maxZ));
				AABB point = new AABB(corner, corner);
				world = world == null ? point : world.minmax(point);
			}
			return new ViewTargetLock.Target<>(reference, world);
		}
		// A body reference needs both a body id and a block position, and the excluded body is
		// rejected.
		if (reference.bodyId() == null || reference.bodyId().equals(excludedBody)
			|| reference.blockPos() == null) return null;
		SubLevel subLevel = SableLevelApi.subLevel(serverLevel, reference.bodyId());
		if (subLevel == null || subLevel.isRemoved()) return null;
		// A fresh terrain access is started on the sub-level's level before its block state is
		// read.
		LoadedTerrainAccess terrain = new LoadedTerrainAccess();
		terrain.beginTick(subLevel.getLevel());
		BlockState state = terrain.blockState(reference.blockPos());
		if (state == null || state.isAir() || !filter.accepts(state, reference.bodyId())) return null;
		List<AABB> bounds = SableAssemblyHullApi.sample(subLevel, List.of(subLevel)).worldBounds();
		// The returned box is the first world bound of the whole body's hull, not the box of the
		// referenced block.
		return bounds.isEmpty() ? null : new ViewTargetLock.Target<>(reference, bounds.getFirst());
	}

	public record Reference(@Nullable UUID playerId, @Nullable UUID bodyId,
		@Nullable BlockPos blockPos) {
		public Reference {
			// Calling immutable keeps a mutable position that was passed in from changing the key
			// later.
			if (blockPos != null) blockPos = blockPos.immutable();
		}
	}

	/**
	 * point holds the cone point that addCandidate computed for the target.
	 */
	private record Candidate(ViewTargetLock.Target<Reference> target, Vec3 point) {}
}
