/*
 * Holds what a navigation map draws: ship markers and one route preview, both cleaned in the
 * compact constructors so that non-finite or missing values never reach drawing or NBT. The static
 * builders turn straight points, a WaypointSpline or a chain of ground curves into a Route that
 * starts at the present position and holds at most MAX_POINTS points. The two sampled kinds reach
 * ROUTE_HORIZON blocks ahead. routeFrom lets a viewer at another position join the stored preview,
 * and toTag and fromTag carry everything through NBT with WaypointSplineData.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Map overlays: ship markers and a snapshot of the planned route.
 *
 * @param ships marker identifiers, positions and headings, limited to 64
 * @param route route preview, or {@link Route#EMPTY}
 */
public record NavigationMapData(List<Marker> ships, Route route) {
    public static final int MAX_SHIPS = 64;
    public static final int MAX_POINTS = 512;
    public static final double ROUTE_HORIZON = 512;

    public record Marker(UUID id, Vec3 position, double heading) {}

    /**
     * Snapshotted future geometry.
     *
     * @param target intended world endpoint, or null when no course exists
     * @param points present position first and then an ordered preview of the future path
     * @param spline whether the points were sampled from curved geometry
     */
    public record Route(Vec3 target, List<Vec3> points, boolean spline) {
        public static final Route EMPTY = new Route(null, List.of(), false);

        public Route {
            // Non-finite targets become null and non-finite points are dropped before the
            // 512-point cap, so the cap counts only kept points.
            target = finite(target) ? target : null;
            points = points == null
                ? List.of()
                : points.stream().filter(NavigationMapData::finite).limit(MAX_POINTS).toList();
        }
    }

    public NavigationMapData {
        // Null markers, markers without an id and those with a non-finite position or heading are
        // dropped, and the 64-marker cap applies after filtering.
        ships = ships == null
            ? List.of()
            : ships.stream()
                .filter(marker -> marker != null
                    && marker.id() != null
                    && finite(marker.position())
                    && Double.isFinite(marker.heading()))
                .limit(MAX_SHIPS)
                .toList();
        route = route == null ? Route.EMPTY : route;
    }

    /**
     * Builds a straight-segment preview through the future points, skipping non-finite and repeated
     * points. A non-finite start or target yields {@link Route#EMPTY}.
     */
    public static Route polyline(Vec3 start, Vec3 target, List<Vec3> future) {
        if (!finite(start) || !finite(target)) return Route.EMPTY;
        final List<Vec3> points = new ArrayList<>();
        points.add(start);
        if (future != null) {
            for (final var point : future) {
                // Points within 1.0e-4 blocks of the previous kept point (squared distance below
                // 1.0e-8) are skipped, so start S with future [S, A] keeps only A.
                if (!finite(point) || points.getLast().distanceToSqr(point) < 1.0e-8) continue;
                points.add(point);
                if (points.size() >= MAX_POINTS) break;
            }
        }
        // The target is always appended when no future point survived, even if it equals start, so
        // the route has at least two points; otherwise it is appended only when there is room and
        // the last point is not already on it.
        if (points.size() == 1) {
            points.add(target);
        } else if (points.size() < MAX_POINTS
            && points.getLast().distanceToSqr(target) > 1.0e-8
        ) {
            points.add(target);
        }
        return new Route(target, points, false);
    }

    /**
     * Samples the spline roughly every two blocks from the projected current position for up to
     * {@link #ROUTE_HORIZON} blocks.
     */
    public static Route spline(
        Vec3 start,
        Vec3 target,
        WaypointSpline road,
        int currentSegment,
        double currentDistance
    ) {
        if (!finite(start) || !finite(target) || road == null || road.isEmpty()) {
            return polyline(start, target, List.of());
        }
        // The segment index is clamped into the road and the in-segment fraction into 0..1 before
        // start is projected onto the road.
        final var segment = Math.clamp(currentSegment, 0, road.segments().size() - 1);
        final var projection = road.projectSegment(
            start, segment, Math.clamp(currentDistance, 0, 1)
        );
        final var first = projection.distanceAlongRoute();
        final var last = Math.min(road.length(), first + ROUTE_HORIZON);
        final var interval = last - first;
        // Samples fall about every two blocks, capped at 510 so that start and projection still
        // fit in 512: a projection at 100 on a 300-block road gives an interval of 200 and 100
        // evenly spaced samples, and a zero interval still gives one sample.
        final var segments = Math.min(
            MAX_POINTS - 2, Math.max(1, (int) Math.ceil(interval / 2.0))
        );
        final List<Vec3> points = new ArrayList<>();
        points.add(start);
        points.add(projection.position());
        for (var step = 1; step <= segments; step++) {
            final var distance = first + interval * step / segments;
            points.add(road.pointAtDistance(distance).position());
        }
        return new Route(target, points, true);
    }

    /**
     * Samples the curves forward from the nearest point on the starting curve for up to
     * {@link #ROUTE_HORIZON} blocks, falling back to a straight preview when nothing is sampled.
     */
    public static Route curves(
        Vec3 start,
        Vec3 target,
        List<GroundPathPlanner.Curve> curves,
        int startCurveIndex
    ) {
        if (!finite(start) || !finite(target)) return Route.EMPTY;
        final List<Vec3> points = new ArrayList<>();
        points.add(start);
        var remaining = ROUTE_HORIZON;
        for (
            var index = Math.max(0, startCurveIndex);
            index < curves.size() && remaining > 0 && points.size() < MAX_POINTS;
            index++
        ) {
            final var curve = curves.get(index);
            // Only the starting curve begins at the fraction nearest start, and later curves begin
            // at 0; a negative start index never matches, so every curve then begins at 0.
            final var startFraction = index == startCurveIndex
                ? curve.nearestFraction(start)
                : 0;
            final var length = Math.min(remaining, curve.length() * (1 - startFraction));
            if (length < 1.0e-8) continue;
            // Keeps two-block spacing, capped by the room left before MAX_POINTS.
            final var segments = Math.min(
                MAX_POINTS - points.size(),
                Math.max(1, (int) Math.ceil(length / 2))
            );
            for (var step = 1; step <= segments; step++) {
                // Fractions step evenly from startFraction: a 100-block curve with startFraction
                // 0.25 and ample horizon gives length 75 and 38 samples, ending at fraction 1.0.
                points.add(curve.pointAtFraction(
                    startFraction + length / curve.length() * step / segments
                ));
            }
            remaining -= length;
        }
        // If no curve produced a sample, returns the straight preview instead.
        return points.size() > 1 ? new Route(target, points, true) : polyline(start, target, List.of());
    }

    public CompoundTag toTag() {
        final var tag = new CompoundTag();
        final var markers = new ListTag();
        for (final var marker : ships) {
            final var data = WaypointSplineData.vector(marker.position());
            data.putUUID("Id", marker.id());
            data.putDouble("Heading", marker.heading());
            markers.add(data);
        }
        tag.put("Ships", markers);
        // The target is omitted when null, and fromTag reads the absent key back as null.
        if (route.target() != null) tag.put("Target", WaypointSplineData.vector(route.target()));
        tag.put("Route", WaypointSplineData.points(route.points()));
        tag.putBoolean("Spline", route.spline());
        return tag;
    }

    /**
     * Rejoins the route from a position: returns the position, its nearest projection onto the route
     * within a search budget along the route, then the remaining route points, up to {@link #MAX_POINTS}.
     */
    public List<Vec3> routeFrom(Vec3 start) {
        final var available = route.points();
        if (!finite(start) || available.size() < 2) return List.of();
        // The search covers route length up to 1.5 times the distance to the first point plus 8
        // blocks, so a viewer 20 blocks from the start searches 38 blocks of route.
        final var limit = start.distanceTo(available.getFirst()) * 1.5 + 8.0;
        var cumulative = 0.0;
        var best = Double.POSITIVE_INFINITY;
        var nextIndex = 1;
        Vec3 entry = available.getFirst();
        // Segments are visited while the length before them stays within the limit, and within a
        // segment the fraction is clamped so the candidate does not run past the limit either.
        for (var index = 1; index < available.size() && cumulative <= limit; index++) {
            final var from = available.get(index - 1);
            final var segment = available.get(index).subtract(from);
            final var length = segment.length();
            final var denominator = segment.lengthSqr();
            final var remaining = Math.min(1, (limit - cumulative) / length);
            // Zero-length segments use their start point, which avoids dividing by zero.
            final var fraction = length < 1.0e-8
                ? 0.0
                : Math.clamp(start.subtract(from).dot(segment) / denominator, 0.0, remaining);
            final var point = from.add(segment.scale(fraction));
            final var distance = point.distanceToSqr(start);
            // The closest candidate wins, and nextIndex records that segment's end point, so the
            // points from there on follow the entry point.
            if (distance < best) {
                best = distance;
                entry = point;
                nextIndex = index;
            }
            cumulative += length;
        }

        // The result is start, the entry point, then the remaining route points, capped at
        // MAX_POINTS; fewer than two stored points or a non-finite start gives an empty list.
        final List<Vec3> visible = new ArrayList<>();
        visible.add(start);
        visible.add(entry);
        for (
            var index = nextIndex;
            index < available.size() && visible.size() < MAX_POINTS;
            index++
        ) {
            visible.add(available.get(index));
        }
        return List.copyOf(visible);
    }

    public static NavigationMapData fromTag(CompoundTag tag) {
        final List<Marker> markers = new ArrayList<>();
        final var list = tag.getList("Ships", Tag.TAG_COMPOUND);
        // Only the first 64 stored rows are read and rows without an id are skipped; each marker's
        // position comes from the same compound that holds its id and heading, and the
        // constructors filter out non-finite values.
        for (var index = 0; index < Math.min(list.size(), MAX_SHIPS); index++) {
            final var data = list.getCompound(index);
            if (data.hasUUID("Id")) {
                markers.add(new Marker(
                    data.getUUID("Id"),
                    WaypointSplineData.vector(data),
                    data.getDouble("Heading")
                ));
            }
        }
        return new NavigationMapData(markers, new Route(
            tag.contains("Target")
                ? WaypointSplineData.vector(tag.getCompound("Target"))
                : null,
            WaypointSplineData.readPoints(tag.getList("Route", Tag.TAG_COMPOUND), MAX_POINTS),
            tag.getBoolean("Spline")
        ));
    }

    /** Returns whether a three-component vector is present and finite. */
    public static boolean finite(Vec3 value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }
}
