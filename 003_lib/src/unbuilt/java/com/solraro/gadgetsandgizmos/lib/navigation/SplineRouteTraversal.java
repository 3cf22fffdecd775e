/*
 * Follows a WaypointSpline with a cursor made of a segment index and a fraction within that
 * segment, plus a captured flag. Before capture, update returns notFound until the position comes
 * within the capture radius of the first waypoint. After that, the cursor only moves forward, and
 * it steps to the next segment only when passedLeg accepts the move. withContinuation swaps in new
 * geometry and keeps the cursor only if the old and new routes agree up to the current progress.
 * toTag and fromTag save the waypoints, flag and cursor, and fromTag clamps the cursor on load.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Tracks progress along a spline as a segment index and a fraction within that segment. */
public final class SplineRouteTraversal {
    private final WaypointSpline spline;
    private boolean captured;
    private int segment;
    private double fraction;

    public SplineRouteTraversal(WaypointSpline spline, boolean startUncaptured) {
        // Rejecting a spline without segments guarantees that segments().get(segment) is valid
        // while segment starts at 0.
        if (spline == null || spline.segments().isEmpty()) throw new IllegalArgumentException("A route needs two distinct points");
        this.spline = spline;
        this.captured = !startUncaptured;
    }

    public WaypointSpline spline() { return spline; }
    public boolean captured() { return captured; }
    public int segment() { return segment; }
    public double fraction() { return fraction; }
    public Vec3 entry() { return spline.waypoints().getFirst(); }

    /** Replaces geometry but preserves capture state only when old progress maps to the new spline. */
    public Optional<SplineRouteTraversal> withContinuation(WaypointSpline replacement, double tolerance) {
        if (replacement == null || replacement.isEmpty()) return Optional.empty();
        if (replacement.waypoints().equals(spline.waypoints())) return Optional.of(this);
        // An uncaptured traversal has no progress to carry, so it starts fresh at segment 0 and
        // fraction 0.
        SplineRouteTraversal result = new SplineRouteTraversal(replacement, !captured);
        if (!captured) return Optional.of(result);
        // The cursor is turned into a distance along the route by projecting its own point back
        // onto the old spline.
        double progress = spline.projectSegment(spline.segments().get(segment)
            .pointAtFraction(fraction), segment, fraction).distanceAlongRoute();
        // The position tolerance is floored at 0.05. A dot product of at least 0.5 keeps the
        // tangents within 60 degrees of each other.
        double maxPosition = Math.max(0.05, tolerance), minimumDot = 0.5;
        // Old and new routes must agree in position and direction up to the current progress.
        if (replacement.length() + 1.0e-6 < progress) return Optional.empty();
        // Samples are taken every 0.5 m, and the last one is clamped to progress so the cursor
        // point itself is checked. For progress 1.2, the samples are 0, 0.5, 1.0 and 1.2.
        for (double distance = 0.0; distance <= progress + 0.5; distance += 0.5) {
            double sampled = Math.min(progress, distance);
            var before = spline.pointAtDistance(sampled);
            var after = replacement.pointAtDistance(sampled);
            if (before.position().distanceTo(after.position()) > maxPosition ||
                before.tangent().normalize().dot(after.tangent().normalize()) < minimumDot) return Optional.empty();
        }
        // The cursor is rebuilt from the same distance along the new spline, so the segment index
        // and fraction may differ from the old ones.
        WaypointSpline.RoutePoint point = replacement.pointAtDistance(progress);
        result.segment = point.segmentIndex();
        result.fraction = point.fraction();
        return Optional.of(result);
    }

    /** True while uncaptured and within range of the entry point. */
    public boolean aligningAtEntry(Vec3 position) {
        // The 20 m range is fixed and does not depend on the capture radius.
        return !captured && position.distanceTo(entry()) <= 20.0;
    }

    /** While uncaptured, also requires the heading to align with the route tangent at the cursor. */
    public WaypointSpline.TrackingTarget update(Vec3 position, Vec3 heading, double captureRadius, double lookahead) {
        // The heading must give a limit of at least 0.9, which means a horizontal alignment of at
        // least 0.835 with the route tangent at the cursor (within about 33 degrees).
        if (!captured && headingSpeedLimit(heading, forward(0.0), 1.0) < 0.9)
            return WaypointSpline.TrackingTarget.notFound();
        return update(position, captureRadius, lookahead);
    }

    /** Scales speed down as the horizontal heading diverges from the route direction. */
    public static double headingSpeedLimit(Vec3 heading, Vec3 route, double route_clearance) {
        // Only the horizontal parts are compared. A purely vertical route has no horizontal
        // direction and counts as fully aligned.
        Vec3 expected = new Vec3(route.x, 0.0, route.z);
        Vec3 horizontal = new Vec3(heading.x, 0.0, heading.z).normalize();
        double alignment = expected.lengthSqr() < 1.0e-12
            ? 1.0 : horizontal.dot(expected.normalize());
        // The limit ramps linearly from 0 at an alignment of 0.25 to 1 at 0.9. For example, an
        // alignment of 0.575 gives 0.5, and with a clearance of 2 the result is 1.0.
        double cornerLocated = Math.max(0.0, Math.min(1.0, (alignment - 0.25) / 0.65));
        return Math.max(0.0, route_clearance) * cornerLocated;
    }

    /** Remaining control points from the current projection onward. Traffic avoidance uses {@link #trafficControls}. */
    public List<Vec3> remainingControls(Vec3 position) {
        WaypointSpline.Projection current = spline.projectSegment(position, segment, fraction);
        List<Vec3> controls = new ArrayList<>();
        controls.add(current.position());
        // The current projection is followed by every waypoint after index segment, so the list
        // starts at the actor's place on the route.
        controls.addAll(spline.waypoints().subList(segment + 1, spline.waypoints().size()));
        return WaypointSpline.of(controls).waypoints();
    }

    /** Bounded avoidance geometry: actor, current projected cursor, and sampled route ahead. */
    public List<Vec3> trafficControls(Vec3 position, double lookahead) {
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        // The lookahead is clamped to between 0.5 and 256, and a non-finite value falls back to
        // 64.
        double horizon = Double.isFinite(lookahead) ? Math.max(0.5, Math.min(256.0, lookahead)) : 64.0;
        double end = Math.min(spline.length(), projection.distanceAlongRoute() + horizon);
        List<Vec3> controls = new ArrayList<>();
        controls.add(position);
        controls.add(projection.position());
        // The route ahead is sampled once per metre, and the end point is added afterwards so it
        // is always included. With the projection at 10 and a horizon of 3.5, the samples are 11,
        // 12 and 13, then 13.5.
        for (double distance = projection.distanceAlongRoute() + 1.0; distance < end; distance += 1.0) {
            controls.add(spline.pointAtDistance(distance).position());
        }
        controls.add(spline.pointAtDistance(end).position());
        return WaypointSpline.of(controls).waypoints();
    }

    /** Captures within the radius of the entry, then advances monotonically along the segments. */
    public WaypointSpline.TrackingTarget update(Vec3 position, double captureRadius, double lookahead) {
        // The radius is floored at 0.1 so that a zero or negative capture radius still works.
        double radius = Math.max(0.1, captureRadius);
        if (!captured) {
            if (position.distanceTo(entry()) > radius) return WaypointSpline.TrackingTarget.notFound();
            captured = true;
        }
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        // Taking the maximum keeps the cursor from sliding backward within a segment.
        fraction = Math.max(fraction, projection.fraction());
        // The cursor can move past several short segments in one call. It never moves beyond the
        // last segment, and it needs 97% progress before passedLeg is consulted.
        while (segment < spline.segments().size() - 1 && fraction >= 0.97 && passedLeg(position, radius)) {
            segment++;
            fraction = 0.0;
            projection = spline.projectSegment(position, segment, fraction);
            fraction = Math.max(fraction, projection.fraction());
        }
        // The target is built from the projection on whatever segment the loop ended on.
        return spline.trackingTarget(projection, Math.max(0.1, lookahead));
    }

    private boolean passedLeg(Vec3 position, double radius) {
        WaypointSpline.Segment current = spline.segments().get(segment);
        // Being within the radius of the segment's end is enough to count the segment as passed.
        if (position.distanceTo(current.end()) <= radius) return true;
        Vec3 fromEnd = position.subtract(current.end()), endTangent = current.tangentAtFraction(1.0).normalize();
        double progress = fromEnd.dot(endTangent);
        // Otherwise the position must lie beyond the end along the end tangent and be no more than
        // the radius away from the line through the end.
        if (progress < 0.0 || fromEnd.subtract(endTangent.scale(progress)).length() > radius) return false;
        WaypointSpline.Segment next = spline.segments().get(segment + 1);
        // The next leg must turn by less than 60 degrees. Its far end counts only if that leg
        // stays within about 26 degrees of the current direction.
        WaypointSpline.Projection opening = spline.projectSegment(position, segment + 1, 0.0);
        // Advance only when the next leg continues forward and the position is near it or through its opening.
        return next.tangentAtFraction(0.0).normalize().dot(endTangent) > 0.5 && (opening.distance() <= radius ||
            opening.fraction() >= 0.97 && next.tangentAtFraction(1.0).normalize().dot(endTangent) > 0.9);
    }

    /** Returns the tangent at the route cursor plus optional metres ahead. */
    public Vec3 forward(double aheadMetres) {
        WaypointSpline.Segment current = spline.segments().get(segment);
        // The cursor's route distance is the sum of the earlier segments' lengths plus the partial
        // length within the current segment.
        double current_distance = spline.segments().subList(0, segment).stream()
            .mapToDouble(WaypointSpline.Segment::length).sum() + current.lengthToFraction(fraction);
        // A negative lookahead is treated as 0, so this never returns a tangent behind the cursor.
        return spline.pointAtDistance(current_distance + Math.max(0.0, aheadMetres)).tangent();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("Points", WaypointSplineData.points(spline.waypoints()));
        tag.putBoolean("Captured", captured);
        tag.putInt("Segment", segment);
        tag.putDouble("Fraction", fraction);
        return tag;
    }

    public static Optional<SplineRouteTraversal> fromTag(CompoundTag tag) {
        // The points are read from a list of compound tags (type 10), capped at 131072 points.
        WaypointSpline loaded = WaypointSpline.of(WaypointSplineData.readPoints(tag.getList("Points", 10), 131072));
        // Returning empty here avoids building a traversal from an empty spline.
        if (loaded.isEmpty()) return Optional.empty();
        SplineRouteTraversal traversal = new SplineRouteTraversal(loaded, !tag.getBoolean("Captured"));
        // The saved segment is clamped to the valid range, and a non-finite fraction resets to 0.
        traversal.segment = Math.max(0, Math.min(loaded.segments().size() - 1, tag.getInt("Segment")));
        double savedFraction = tag.getDouble("Fraction");
        traversal.fraction = Double.isFinite(savedFraction) ? Math.max(0.0, Math.min(1.0, savedFraction)) : 0.0;
        return Optional.of(traversal);
    }

    /**
     * This is true when the cursor is on the last segment, where update stops advancing.
     */
    public boolean finalLeg() { return segment == spline.segments().size() - 1; }
}
