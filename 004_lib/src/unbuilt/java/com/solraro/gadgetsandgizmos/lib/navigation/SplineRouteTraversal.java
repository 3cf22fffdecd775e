/*
 * Tracks a vehicle's progress along a waypoint spline as a current leg index and a fraction of
 * that leg. A traversal starts uncaptured until update finds the chassis within the acquisition
 * radius of the entry. Each update then projects the chassis onto the route, moves the fraction
 * forward only and steps legs through passedLeg before asking the spline for a tracking target.
 * Progress survives a rigid transform of the route, a replacement route through withContinuation,
 * and saving through toTag and fromTag. Instances are mutable and are not copied when
 * withContinuation returns this one.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Progress state along a waypoint spline: the current leg and the fraction travelled on it.
 *
 * Progress only advances: the fraction never decreases and legs are only stepped forward. */
public final class SplineRouteTraversal {
	private final WaypointSpline spline;
	/**
	 * False until the chassis first comes within the acquisition radius of the entry; before that,
	 * remainingDistance counts the approach and arrived always answers false.
	 */
	private boolean captured;
	/** Set once the entry point has been found inside one of the given bounds;
	 * carried over to transformed and continued traversals. */
	private boolean entryAcquired;
	private int segment;
	private double fraction;

	public SplineRouteTraversal(WaypointSpline spline, boolean canonicalEntryUncaptured) {
		if (spline == null || spline.segments().isEmpty())
			throw new IllegalArgumentException("A route needs two distinct points");
		this.spline = spline;
		// Callers that copy progress pass the negation of captured, so the copy keeps the same
		// captured state.
		captured = !canonicalEntryUncaptured;
	}

	public WaypointSpline spline() { return spline; }
	public boolean captured() { return captured; }
	public boolean entryAcquired() { return entryAcquired; }
	public int segment() { return segment; }
	public double fraction() { return fraction; }
	public Vec3 entry() { return spline.waypoints().getFirst(); }

	/** Whether the entry lies inside any of the bounds, each inflated slightly. */
	public static boolean entryOverlaps(Vec3 entry, Collection<AABB> spans) {
		return entry != null && spans != null
			&& spans.stream().anyMatch(span -> span != null && span.inflate(0.05).contains(entry));
	}

	public boolean acquireEntry(Collection<AABB> spans) {
		// OR-assigns, so once the entry has been found it stays acquired even if later bounds no
		// longer contain it.
		entryAcquired |= entryOverlaps(entry(), spans);
		return entryAcquired;
	}

	/** Copies this progress onto the route with every waypoint transformed; the
	 * number of legs must stay the same. */
	public SplineRouteTraversal transformed(UnaryOperator<Vec3> transform) {
		SplineRouteTraversal moved = new SplineRouteTraversal(WaypointSpline.of(
			spline.waypoints().stream().map(transform).toList()), !captured);
		moved.entryAcquired = entryAcquired;
		// The leg index and fraction are copied unchanged, so they only keep their meaning when
		// the transformed route has the same leg count.
		if (moved.spline.segments().size() != spline.segments().size())
			throw new IllegalArgumentException("A route transform must preserve its legs");
		moved.segment = segment;
		moved.fraction = fraction;
		return moved;
	}

	/** Carries progress over to a replacement route. Empty when the replacement is
	 * missing, shorter than the distance already travelled, or strays from the
	 * travelled part of this route by more than the tolerance or in direction. */
	public Optional<SplineRouteTraversal> withContinuation(WaypointSpline updated,
			double toleranceMeters) {
		if (updated == null || updated.isEmpty()) return Optional.empty();
		// An unchanged route returns this same mutable instance rather than a copy.
		if (updated.waypoints().equals(spline.waypoints())) return Optional.of(this);
		SplineRouteTraversal next = new SplineRouteTraversal(updated, !captured);
		// Once the entry is acquired, the replacement must start within the tolerance (at least
		// 0.05) of the old entry.
		if (entryAcquired && updated.waypoints().getFirst().distanceTo(entry())
			> Math.max(0.05, toleranceMeters)) return Optional.empty();
		next.entryAcquired = entryAcquired;
		// Nothing has been travelled before capture, so the replacement starts at leg 0 with
		// fraction 0.
		if (!captured) return Optional.of(next);
		// Progress is measured as the distance along the route of the current leg point.
		double current = spline.projectSegment(
			spline.segments().get(segment).pointAtFraction(fraction), segment, fraction)
			.distanceAlongRoute();
		double radius = Math.max(0.05, toleranceMeters);
		if (updated.length() + 1.0E-6 < current) return Optional.empty();
		// Compare both routes every half block up to the current progress.
		for (double distance = 0.0; distance <= current + 0.5; distance += 0.5) {
			double clamped = Math.min(current, distance);
			WaypointSpline.RoutePoint old = spline.pointAtDistance(clamped);
			WaypointSpline.RoutePoint changed = updated.pointAtDistance(clamped);
			if (old.position().distanceTo(changed.position()) > radius
				|| old.tangent().normalize().dot(changed.tangent().normalize()) < 0.5)
				return Optional.empty();
		}
		// Places the new progress at the same distance along the replacement route.
		WaypointSpline.RoutePoint point = updated.pointAtDistance(current);
		next.segment = point.segmentIndex();
		next.fraction = point.fraction();
		return Optional.of(next);
	}

	/** True while the route is not yet captured and the position is within 20 blocks of its entry. */
	public boolean aligningAtEntry(Vec3 position) {
		return !captured && position.distanceTo(entry()) <= 20.0;
	}

	public WaypointSpline.TrackingTarget update(Vec3 chassisPosition, Vec3 chassisForward,
			double acquisitionRadius, double lookahead) {
		// Before capture, no target is given until the flattened chassis facing agrees with the
		// route's starting direction to 0.9 or better, where the speed factor reaches 1.
		if (!captured && headingSpeedLimit(chassisForward, forward(0.0), 1.0) < 1.0)
			return WaypointSpline.TrackingTarget.notFound();
		return update(chassisPosition, acquisitionRadius, lookahead);
	}

	/** Scales the speed by how well the horizontal facing agrees with the horizontal
	 * heading: zero at an alignment of 0.25 or less, full speed from 0.9 up. */
	public static double headingSpeedLimit(Vec3 chassisForward, Vec3 requestedForward,
			double requestedSpeed) {
		Vec3 requested = new Vec3(requestedForward.x, 0.0, requestedForward.z);
		Vec3 forward = new Vec3(chassisForward.x, 0.0, chassisForward.z).normalize();
		// A purely vertical or zero heading counts as full agreement. For example, an agreement of
		// 0.575 gives (0.575 − 0.25) / 0.65 = 0.5, which is half the requested speed.
		double agreement = requested.lengthSqr() < 1.0E-12 ? 1.0
			: forward.dot(requested.normalize());
		return Math.max(0.0, requestedSpeed) * Math.max(0.0,
			Math.min(1.0, (agreement - 0.25) / 0.65));
	}

	/** Control points from the given position through its projection onto the route
	 * and the remaining waypoints. */
	public List<Vec3> remainingControls(Vec3 position) {
		WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
		List<Vec3> controls = new ArrayList<>(); controls.add(position); controls.add(projection.position());
		// The sublist starts at the end point of the current leg, so the path goes from the
		// position to the projection and then on through the remaining waypoints.
		controls.addAll(spline.waypoints().subList(segment + 1, spline.waypoints().size()));
		return WaypointSpline.of(controls).waypoints();
	}

	/** Distance left along the route plus the offset from it; before capture, the
	 * distance to the entry plus the full route length. */
	public double remainingDistance(Vec3 position) {
		if (!captured) return position.distanceTo(entry()) + spline.length();
		WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
		// For example, a 100-block route projected at 40 along it, with the chassis 2 off the
		// line, gives 62.
		return Math.max(0.0, spline.length() - projection.distanceAlongRoute()) + projection.distance();
	}

	/** Whether a captured route has no more than the tolerance left to travel. */
	public boolean arrived(Vec3 position, double tolerance) {
		if (!captured || position == null) return false;
		// A non-finite or negative tolerance means the remaining distance must reach 0.
		double allowance = Double.isFinite(tolerance) ? Math.max(0.0, tolerance) : 0.0;
		return remainingDistance(position) <= allowance;
	}

	/** Control points sampled every block along the route ahead of the position, up to the lookahead. */
	public List<Vec3> trafficControls(Vec3 position, double window) {
		WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
		// The window is clamped to 0.5–256 blocks, and a non-finite window uses 64.
		double aperture = Double.isFinite(window) ? Math.max(0.5, Math.min(256.0, window)) : 64.0;
		double end = Math.min(spline.length(), projection.distanceAlongRoute() + aperture);
		List<Vec3> controls = new ArrayList<>(); controls.add(position); controls.add(projection.position());
		for (double distance = projection.distanceAlongRoute() + 1.0; distance < end; distance += 1.0)
			controls.add(spline.pointAtDistance(distance).position());
		// The end point is added after the loop so that the last sample lies exactly at the window
		// end or the route end.
		controls.add(spline.pointAtDistance(end).position());
		return WaypointSpline.of(controls).waypoints();
	}

	public WaypointSpline.TrackingTarget update(Vec3 chassisPosition, double acquisitionRadius,
			double lookahead) {
		double capture = Math.max(0.1, acquisitionRadius);
		if (!captured) {
			if (chassisPosition.distanceTo(entry()) > capture)
				return WaypointSpline.TrackingTarget.notFound();
			// Capture happens once and is never undone by this class.
			captured = true;
		}
		WaypointSpline.Projection projection = spline.projectSegment(chassisPosition, segment, fraction);
		// Taking the maximum keeps progress from going backwards when the chassis falls behind its
		// earlier projection.
		fraction = Math.max(fraction, projection.fraction());
		// Several legs can be stepped in one call. The last leg is never left, so the segment
		// index stays in range for passedLeg's segment + 1 lookup.
		while (segment < spline.segments().size() - 1 && fraction >= 0.97
			&& passedLeg(chassisPosition, capture)) {
			segment++;
			fraction = 0.0;
			// Re-projects onto the new leg so the returned target and fraction belong to that leg.
			projection = spline.projectSegment(chassisPosition, segment, fraction);
			fraction = Math.max(fraction, projection.fraction());
		}
		return spline.trackingTarget(projection, Math.max(0.1, lookahead));
	}

	/** Whether the position has passed the end of the current leg, stays within the
	 * radius of its line and lines up with the next leg. */
	private boolean passedLeg(Vec3 position, double roadWidth) {
		WaypointSpline.Segment current = spline.segments().get(segment);
		// Being within the road width of the leg end always counts as passed.
		if (position.distanceTo(current.end()) <= roadWidth) return true;
		Vec3 relative = position.subtract(current.end());
		Vec3 currentForward = current.tangentAtFraction(1.0).normalize();
		double forward = relative.dot(currentForward);
		// Not passed if the position lies behind the leg end along its end tangent, or sits more
		// than the road width to the side of that line.
		if (forward < 0.0 || relative.subtract(currentForward.scale(forward)).length() > roadWidth)
			return false;
		WaypointSpline.Segment next = spline.segments().get(segment + 1);
		WaypointSpline.Projection previousProjection = spline.projectSegment(position, segment + 1, 0.0);
		// The next leg must start within 60° of the current direction. The chassis must also lie
		// near the next leg, or already be past 97% of it with the next leg's end heading within
		// about 26° (a dot product above 0.9).
		return next.tangentAtFraction(0.0).normalize().dot(currentForward) > 0.5
			&& (previousProjection.distance() <= roadWidth
				|| (previousProjection.fraction() >= 0.97
					&& next.tangentAtFraction(1.0).normalize().dot(currentForward) > 0.9));
	}

	/** Route tangent at the given distance ahead of the current progress. */
	public Vec3 forward(double lookahead) {
		WaypointSpline.Segment current = spline.segments().get(segment);
		// Sums the lengths of the legs already completed plus the length covered on the current
		// leg.
		double distance = spline.segments().subList(0, segment).stream()
			.mapToDouble(WaypointSpline.Segment::length).sum()
			+ current.lengthToFraction(fraction);
		return spline.pointAtDistance(distance + Math.max(0.0, lookahead)).tangent();
	}

	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		tag.put("Points", WaypointSplineData.points(spline.waypoints()));
		tag.putBoolean("Captured", captured);
		// The flag is written only when true; reading a missing boolean gives false.
		if (entryAcquired) tag.putBoolean("EntryAcquired", true);
		tag.putInt("Segment", segment);
		tag.putDouble("Fraction", fraction);
		return tag;
	}

	public static Optional<SplineRouteTraversal> fromTag(CompoundTag tag) {
		WaypointSpline spline = WaypointSpline.of(WaypointSplineData.readPoints(
			tag.getList("Points", Tag.TAG_COMPOUND), 131072));
		if (spline.isEmpty()) return Optional.empty();
		SplineRouteTraversal traversal = new SplineRouteTraversal(spline, !tag.getBoolean("Captured"));
		traversal.entryAcquired = tag.getBoolean("EntryAcquired");
		// Clamps the saved leg index and fraction into range, so bad saved data cannot index past
		// the legs; a non-finite fraction restarts the leg.
		traversal.segment = Math.max(0, Math.min(spline.segments().size() - 1, tag.getInt("Segment")));
		double fraction = tag.getDouble("Fraction");
		traversal.fraction = Double.isFinite(fraction) ? Math.max(0.0, Math.min(1.0, fraction)) : 0.0;
		return Optional.of(traversal);
	}

	/**
	 * True on the last leg, where update no longer steps forward.
	 */
	public boolean finalLeg() { return segment == spline.segments().size() - 1; }
}
