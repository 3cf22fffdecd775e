/*
 * Builds navigation map markers for physical sub-levels near a point. Sub-levels whose bounds meet
 * a cube around the center are expanded into their connected chains, and chains touching an
 * excluded UUID are skipped. For each remaining chain, one eligible root is chosen by volume and
 * reported with its bounds center and heading. A shared seen set ensures each chain is handled
 * once, and results are sorted by distance and capped at 64.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapData;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collects map markers for nearby physical sub-levels. */
public final class SableMapMarkers {
	private SableMapMarkers() { }

	/** Returns the nearest non-excluded physical markers within {@code range}, closest first.
	 * <p>Connected physical bodies are grouped and reported once.  The reported identity is the
	 * largest physical body in each group, with a stable UUID order used only as a tie breaker.</p>
	 * @param center query position in the server level
	 * @param excluded UUIDs whose connected groups are skipped
	 * @param range world-space maximum distance in blocks
	 * @return at most 64 marker data records */
	public static List<NavigationMapData.Marker> capture(ServerLevel level, Vec3 center, Set<UUID> excluded, double range) {
		return capture(level, center, excluded, range, body -> true);
	}

	/** Returns the nearest non-excluded markers whose bodies pass {@code eligible}.
	 * <p>Eligibility is checked before the root of each connected group is selected, so the largest eligible body of a group is reported.</p>
	 * @param center query position in the server level
	 * @param excluded UUIDs whose connected groups are skipped
	 * @param range world-space maximum distance in blocks
	 * @param eligible physical-assembly predicate applied before root selection
	 * @return at most 64 marker data records, closest first */
	public static List<NavigationMapData.Marker> capture(ServerLevel level, Vec3 center, Set<UUID> excluded, double range, Predicate<? super SubLevel> eligible) {
		if (level == null || !NavigationMapData.finite(center) || !Double.isFinite(range) || range <= 0)
			return List.of();
		// The search is clamped to 512 blocks; for example, a range of 1000 searches 512.
		double radius = Math.min(512.0, range);
		// Seeding with the excluded UUIDs skips excluded candidates at once, and copying leaves
		// the caller's set unmodified.
		HashSet<UUID> seen = new HashSet<>(excluded == null ? Set.of() : excluded);
		ArrayList<NavigationMapData.Marker> markers = new ArrayList<>();
		// The inflated box is a cube with half-size radius; the spherical distance check further
		// down trims its corners.
		List<SubLevel> nearby = SableTransformApi.intersecting(level, new AABB(center, center).inflate(radius));
		for (SubLevel candidate : nearby) {
			// add returns false for a body already consumed by an earlier chain or excluded, so
			// each group is handled once.
			if (!seen.add(candidate.getUniqueId()))
				continue;
			ArrayList<SubLevel> chain = new ArrayList<>();
			HashSet<UUID> chainIds = new HashSet<>();
			chain.add(candidate);
			chainIds.add(candidate.getUniqueId());
			// Chain members must be live and in this same level; chainIds deduplicates them,
			// including the candidate itself.
			for (SubLevel body : SubLevelHelper.getConnectedChain(candidate))
				if (body != null && !body.isRemoved() && body.getLevel() == level && chainIds.add(body.getUniqueId()))
					chain.add(body);
			// A connected group containing any excluded body is skipped as a whole.
			boolean own = excluded != null && chain.stream().anyMatch(body -> excluded.contains(body.getUniqueId()));
			// Whether skipped or reported, this group consumes all of its known identities.
			chain.forEach(body -> seen.add(body.getUniqueId()));
			if (own)
				continue;
			// The root is the eligible body with the largest world-bounds volume; equal volumes go
			// to the greater UUID string, so the choice does not depend on iteration order.
			SubLevel root = chain.stream()
				.filter(eligible)
				.max(Comparator.comparingDouble(SableMapMarkers::volume).thenComparing(body -> body.getUniqueId().toString()))
				.orElse(null);
			if (root == null)
				continue;
			// A root without world bounds drops the whole group; smaller chain members are not
			// tried in its place.
			AABB bounds = SableAssemblyHullApi.worldBounds(root);
			if (bounds == null)
				continue;
			Vec3 pos = bounds.getCenter();
			// Distance is measured to the bounds center, so a body whose box reaches the query
			// cube but whose center is more than radius away is left out.
			if (pos.distanceToSqr(center) > radius * radius)
				continue;
			// Local -Z is taken as the body's forward; a world forward of (1,0,0) gives atan2(1,0)
			// = 90 degrees, and (0,0,1) gives atan2(0,-1) = 180 degrees.
			Vec3 forward = SableTransformApi.toWorldDirection(root, new Vec3(0, 0, -1));
			// Minecraft compass azimuth: zero is north/-Z; ninety degrees is east/+X.
			markers.add(new NavigationMapData.Marker(root.getUniqueId(), pos, Math.toDegrees(Math.atan2(forward.x, -forward.z))));
		}
		// Sorting happens before the limit, so the 64 nearest are kept; equal distances are
		// ordered by UUID string.
		return markers.stream()
			.sorted(Comparator.comparingDouble((NavigationMapData.Marker marker) -> marker.position().distanceToSqr(center))
				.thenComparing(marker -> marker.id().toString()))
			.limit(64L)
			.toList();
	}

	/**
	 * Uses the world-aligned bounds volume; a body without bounds counts as 0 and loses to any
	 * body that has bounds.
	 */
	private static double volume(SubLevel body) {
		AABB bounds = SableAssemblyHullApi.worldBounds(body);
		return bounds == null ? 0 : bounds.getXsize() * bounds.getYsize() * bounds.getZsize();
	}
}
