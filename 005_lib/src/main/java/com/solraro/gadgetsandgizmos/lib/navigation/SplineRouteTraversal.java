/*
 * Tracks a vehicle's progress along a WaypointSpline as a segment index plus a 0..1 fraction
 * within that segment, with a captured flag that holds off route-following until the vehicle
 * reaches the first waypoint. The update methods change this state: before capture they return
 * notFound until the position is near the entry, and the overload that takes a heading also waits
 * for alignment. After capture they project onto the current leg, only let the fraction grow, and
 * step to later legs when passedLeg agrees. The distance, arrival, exit and traffic queries read
 * that progress without changing it. transformed, withContinuation and fromTag rebuild a traversal
 * and carry progress over, and toTag writes the state that fromTag reads.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mutable traversal state along one waypoint spline route. */
public final class SplineRouteTraversal {
    private final WaypointSpline spline;
    /**
     * False while the vehicle is still heading for the entry; the constructor stores
     * !captureAtEntry, so passing false starts the traversal already captured.
     */
    private boolean captured;
    /**
     * Sticky: only acquireEntry and resumeAfterBypass set it, and only a new instance starts it
     * false again; once set, withContinuation pins the route start.
     */
    private boolean entryAcquired;
    private int segment;
    /**
     * Together with segment this is the progress marker; update only raises fraction within a leg
     * and resets it to 0 when it advances to the next leg.
     */
    private double fraction;

    public SplineRouteTraversal(WaypointSpline spline, boolean captureAtEntry) {
        // Rejecting routes without segments lets every method call segments().get(segment),
        // getFirst and getLast without checks.
        if (spline == null || spline.segments().isEmpty()) {
            throw new IllegalArgumentException("A route needs two distinct points");
        }
        this.spline = spline;
        this.captured = !captureAtEntry;
    }

    public WaypointSpline spline() { return spline; }
    public boolean captured() { return captured; }
    public boolean entryAcquired() { return entryAcquired; }
    public int segment() { return segment; }
    public double fraction() { return fraction; }
    public Vec3 entry() { return spline.waypoints().getFirst(); }
    public Vec3 navigationTarget() { return captured ? spline.waypoints().getLast() : entry(); }

    public boolean contains(Vec3 position, double tolerance) {
        if (!captured || position == null || !Double.isFinite(tolerance) || tolerance < 0.0) return false;
        WaypointSpline.Projection projection = spline.project(position);
        return projection.found() && projection.distance() <= tolerance;
    }

    public static boolean entryOverlaps(Vec3 entry, Collection<AABB> bounds) {
        // The 0.05 inflation counts an entry lying on a box face, or just outside it, as
        // overlapping.
        return entry != null && bounds != null && bounds.stream().anyMatch(box -> box != null && box.inflate(0.05).contains(entry));
    }

    public boolean acquireEntry(Collection<AABB> bounds) {
        // The |= keeps the flag true, so a later call with empty or non-matching bounds never
        // clears it.
        entryAcquired |= entryOverlaps(entry(), bounds);
        return entryAcquired;
    }

    public SplineRouteTraversal transformed(UnaryOperator<Vec3> transform) {
        // Passing !captured as captureAtEntry makes the copy's captured flag equal this one's.
        SplineRouteTraversal result = new SplineRouteTraversal(WaypointSpline.of(spline.waypoints().stream()
                .<Vec3>map(transform).toList()), !captured);
        result.entryAcquired = entryAcquired;
        // The copied segment index is only meaningful if the transformed waypoints still produce
        // the same number of legs.
        if (result.spline.segments().size() != spline.segments().size()) throw new IllegalArgumentException("A route transform must preserve its legs");
        result.segment = segment;
        result.fraction = fraction;
        return result;
    }

    /** Keeps an entry refinement only while it cannot move the aircraft onto a different corridor. */
    public Optional<SplineRouteTraversal> withContinuation(WaypointSpline replacement, double tolerance) {
        if (replacement == null || replacement.isEmpty()) return Optional.empty();
        // Identical waypoints return this same instance, so the caller keeps sharing its mutable
        // state.
        if (replacement.waypoints().equals(spline.waypoints())) return Optional.of(this);
        SplineRouteTraversal result = new SplineRouteTraversal(replacement, !captured);
        // Once the entry was acquired, the replacement must start at the same place.
        if (entryAcquired && replacement.waypoints().getFirst().distanceTo(entry()) > Math.max(0.05, tolerance))
            return Optional.empty();
        result.entryAcquired = entryAcquired;
        // An uncaptured traversal has no progress to protect, so the replacement starts at segment
        // 0 with fraction 0.
        if (!captured) return Optional.of(result);
        // Progress is the distance along the old route of the point at the current segment and
        // fraction.
        double progress = spline.projectSegment(spline.segments().get(segment).pointAtFraction(fraction), segment, fraction).distanceAlongRoute();
        double radius = Math.max(0.05, tolerance);
        // A replacement shorter than the distance already flown cannot hold that progress; 1e-6
        // absorbs rounding.
        if (replacement.length() + 1.0e-6 < progress) return Optional.empty();
        // Samples every 0.5 blocks, and the final step is clamped to progress so the current point
        // is always compared: for progress 1.2 the samples are 0, 0.5, 1.0 and 1.2.
        for (double distance = 0.0; distance <= progress + .5; distance += .5) {
            double point = Math.min(progress, distance);
            WaypointSpline.RoutePoint old = spline.pointAtDistance(point), next = replacement.pointAtDistance(point);
            // A sample fails when the two routes are more than radius apart or their tangents
            // differ by more than 60 degrees (dot below 0.5).
            if (old.position().distanceTo(next.position()) > radius || old.tangent().normalize().dot(next.tangent().normalize()) < .5)
                return Optional.empty();
        }
        // The same distance along the replacement gives its segment and fraction, so progress
        // carries over by distance, not by index.
        WaypointSpline.RoutePoint retained = replacement.pointAtDistance(progress);
        result.segment = retained.segmentIndex();
        result.fraction = retained.fraction();
        return Optional.of(result);
    }

    /** Re-engages the route at a later point after a bypass. */
    public boolean resumeAfterBypass(Vec3 position, int mergeSegment, double mergeFraction, double tolerance) { return resumeAfterBypass(position, position, mergeSegment, mergeFraction, tolerance); }
    public boolean resumeAfterBypass(Vec3 previousPosition, Vec3 position, int mergeSegment, double mergeFraction, double tolerance) {
        // Merges behind the current progress, outside the segment range, or with a fraction
        // outside 0..1 or NaN are refused.
        if (position == null || mergeSegment < segment || mergeSegment >= spline.segments().size()
                || !Double.isFinite(mergeFraction) || mergeFraction < 0.0 || mergeFraction > 1.0
                || (mergeSegment == segment && mergeFraction < fraction)) return false;
        Vec3 merge = spline.segments().get(mergeSegment).pointAtFraction(mergeFraction);
        // A NaN or infinite tolerance falls back to the 0.05 floor.
        double radius = Double.isFinite(tolerance) ? Math.max(.05, tolerance) : .05;
        // A position that misses the merge point still counts when the last step swept past it.
        if (position.distanceTo(merge) > radius && (previousPosition == null
                || SablePathfinder.advanceWaypointProgress(List.of(merge), 0, previousPosition, position, radius).nextWaypointIndex() == 0)) return false;
        // A successful merge forces capture and entry acquisition even if the vehicle never
        // reached the route's entry.
        captured = true;
        entryAcquired = true;
        segment = mergeSegment;
        fraction = mergeFraction;
        return true;
    }

    /** True while not yet captured and within 20 blocks of the entry. */
    public boolean aligningAtEntry(Vec3 position) { return !captured && position.distanceTo(entry()) <= 20.0; }

    /** Before capture, waits until the heading is aligned with the start of the route. */
    public WaypointSpline.TrackingTarget update(Vec3 position, Vec3 forward, double captureRadius, double lookahead) {
        // With speed 1 the result is the alignment factor, and 0.9 requires a horizontal dot of at
        // least 0.835 (0.25 + 0.9 * 0.65), about 33 degrees. Before capture forward(0.0) is the
        // tangent at the route start.
        if (!captured && headingSpeedLimit(forward, forward(0.0), 1.0) < .9) return WaypointSpline.TrackingTarget.notFound();
        return update(position, captureRadius, lookahead);
    }

    /**
     * Scales speed by how well the horizontal forward vector matches the horizontal heading: a dot
     * of 0.25 or less gives 0, and 0.9 or more gives full speed, so a dot of 0.575 gives half. A
     * heading with no horizontal part counts as fully aligned, and a negative speed gives 0.
     */
    public static double headingSpeedLimit(Vec3 forward, Vec3 heading, double speed) {
        Vec3 flatRoute = new Vec3(heading.x, 0.0, heading.z);
        Vec3 flatForward = new Vec3(forward.x, 0.0, forward.z).normalize();
        double alignment = flatRoute.lengthSqr() < 1.0e-12 ? 1.0 : flatForward.dot(flatRoute.normalize());
        return Math.max(0.0, speed) * Math.max(0.0, Math.min(1.0, (alignment - 0.25) / 0.65));
    }

    /** Control points from the current position through the rest of the route. */
    public List<Vec3> remainingControls(Vec3 position) {
        // Projects from the current segment and fraction.
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        List<Vec3> controls = new ArrayList<>();
        controls.add(position);
        controls.add(projection.position());
        // segment + 1 is the current leg's end waypoint, so the list is position, its projection,
        // then every waypoint still ahead.
        controls.addAll(spline.waypoints().subList(segment + 1, spline.waypoints().size()));
        return WaypointSpline.of(controls).waypoints();
    }

    public double remainingDistance(Vec3 position) {
        // Before capture the estimate is the straight-line distance to the entry plus the whole
        // route length.
        if (!captured) return position.distanceTo(entry()) + spline.length();
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        // After capture it is the route length left, never negative, plus the lateral offset from
        // the route.
        return Math.max(0.0, spline.length() - projection.distanceAlongRoute()) + projection.distance();
    }

    public boolean arrived(Vec3 position, double tolerance) {
        if (!captured || position == null) return false;
        // A NaN or infinite tolerance becomes 0, so arrival then needs a remaining distance of
        // exactly 0.
        double radius = Double.isFinite(tolerance) ? Math.max(0.0, tolerance) : 0.0;
        return remainingDistance(position) <= radius;
    }

    /** True once the vessel has crossed the final leg's exit normal, not merely brushed its endpoint. */
    public boolean passedExit(Vec3 position, double tolerance) {
        if (!captured || !finalLeg() || position == null) return false;
        double radius = Double.isFinite(tolerance) ? Math.max(0.0, tolerance) : 0.0;
        WaypointSpline.Segment leg = spline.segments().getLast();
        Vec3 forward = leg.tangentAtFraction(1.0).normalize(), delta = position.subtract(leg.end());
        double along = delta.dot(forward);
        // Requires the position to be on or past the plane through the end point normal to the
        // exit tangent, and within radius of the line along that tangent. A point 3 blocks past
        // the end and 1 block to the side passes with tolerance 2, but not with tolerance 0.5.
        return along >= 0.0 && delta.subtract(forward.scale(along)).lengthSqr() <= radius * radius;
    }

    /** Route sampled ahead of the current progress, for traffic reservations. */
    public List<Vec3> trafficControls(Vec3 position, double lookahead) {
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        // Lookahead is clamped to 0.5..256 blocks, and NaN or infinity uses 64; end never goes
        // past the route length.
        double range = Double.isFinite(lookahead) ? Math.max(.5, Math.min(256.0, lookahead)) : 64.0,
                end = Math.min(spline.length(), projection.distanceAlongRoute() + range);
        List<Vec3> controls = new ArrayList<>();
        controls.add(position);
        controls.add(projection.position());
        // Adds a point every block after the projection, then always adds the end point.
        for (double distance = projection.distanceAlongRoute() + 1.0; distance < end; distance += 1.0)
            controls.add(spline.pointAtDistance(distance).position());
        controls.add(spline.pointAtDistance(end).position());
        return WaypointSpline.of(controls).waypoints();
    }

    public WaypointSpline.TrackingTarget update(Vec3 position, double captureRadius, double lookahead) {
        // The capture radius has a floor of 0.1, so a radius of zero or less still allows capture.
        double radius = Math.max(.1, captureRadius);
        if (!captured) {
            if (position.distanceTo(entry()) > radius) return WaypointSpline.TrackingTarget.notFound();
            captured = true;
        }
        WaypointSpline.Projection projection = spline.projectSegment(position, segment, fraction);
        // Using max means a projection that falls behind never moves progress backwards.
        fraction = Math.max(fraction, projection.fraction());
        // One call may advance several legs; the final leg is never left, and 0.97 means the leg
        // must be almost finished.
        while (segment < spline.segments().size() - 1 && fraction >= .97 && passedLeg(position, radius)) {
            segment++;
            fraction = 0.0;
            // Reprojects on the new leg so the returned target belongs to the leg now being flown.
            projection = spline.projectSegment(position, segment, fraction);
            fraction = Math.max(fraction, projection.fraction());
        }
        // The lookahead passed to trackingTarget has a floor of 0.1.
        return spline.trackingTarget(projection, Math.max(.1, lookahead));
    }

    /**
     * Treats the current leg as done when the position is within radius of its end. Otherwise the
     * position must be past the end plane and within radius of the exit line, and the next leg
     * must start within 60 degrees of the exit direction. It must also either lie within radius of
     * the next leg, or have reached 97% of that leg while the leg ends within about 25 degrees
     * (dot above 0.9) of the exit direction.
     */
    private boolean passedLeg(Vec3 position, double radius) {
        WaypointSpline.Segment leg = spline.segments().get(segment);
        if (position.distanceTo(leg.end()) <= radius) return true;
        Vec3 delta = position.subtract(leg.end()), forward = leg.tangentAtFraction(1.0).normalize();
        double along = delta.dot(forward);
        if (along < 0.0 || delta.subtract(forward.scale(along)).length() > radius) return false;
        WaypointSpline.Segment next = spline.segments().get(segment + 1);
        WaypointSpline.Projection projection = spline.projectSegment(position, segment + 1, 0.0);
        return next.tangentAtFraction(0.0).normalize().dot(forward) > .5 && (projection.distance() <= radius
                || (projection.fraction() >= .97 && next.tangentAtFraction(1.0).normalize().dot(forward) > .9));
    }

    /**
     * Converts segment and fraction to a distance along the route by adding the lengths of earlier
     * legs to the length within the current leg. It then returns the route tangent that far ahead,
     * with a negative lookahead treated as 0.
     */
    public Vec3 forward(double lookahead) {
        WaypointSpline.Segment leg = spline.segments().get(segment);
        double distance = spline.segments().subList(0, segment).stream().mapToDouble(WaypointSpline.Segment::length).sum()
                + leg.lengthToFraction(fraction);
        return spline.pointAtDistance(distance + Math.max(0.0, lookahead)).tangent();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("Points", WaypointSplineData.points(spline.waypoints()));
        tag.putBoolean("Captured", captured);
        // EntryAcquired is written only when true; fromTag reads a missing key as false.
        if (entryAcquired) tag.putBoolean("EntryAcquired", true);
        tag.putInt("Segment", segment);
        tag.putDouble("Fraction", fraction);
        return tag;
    }

    public static Optional<SplineRouteTraversal> fromTag(CompoundTag tag) {
        WaypointSpline spline = WaypointSpline.of(WaypointSplineData.readPoints(tag.getList("Points", CompoundTag.TAG_COMPOUND), 131_072));
        if (spline.isEmpty()) return Optional.empty();
        // Passing !Captured restores the saved captured flag through the constructor.
        SplineRouteTraversal traversal = new SplineRouteTraversal(spline, !tag.getBoolean("Captured"));
        traversal.entryAcquired = tag.getBoolean("EntryAcquired");
        // Clamping keeps a stored index from a longer route inside this route's segment range.
        traversal.segment = Math.max(0, Math.min(spline.segments().size() - 1, tag.getInt("Segment")));
        double saved = tag.getDouble("Fraction");
        // A NaN or infinite fraction resets to 0, and other values are clamped to 0..1.
        traversal.fraction = Double.isFinite(saved) ? Math.max(0.0, Math.min(1.0, saved)) : 0.0;
        return Optional.of(traversal);
    }

    public boolean finalLeg() { return segment == spline.segments().size() - 1; }
}
