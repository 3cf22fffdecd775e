/*
 * Scores and filters ship routes near a dock, where a route is a list of points and a hull is a
 * set of boxes relative to the ship's point. blocker and routesConflict grow each obstacle box by
 * each hull box into a region of forbidden offsets, which turns collision into point and segment
 * tests. trafficCost, occupancyCost and detourCost build tiered costs from those tests;
 * DockingApproachPath.routes receives them and selectRoute ranks the results. assess picks an
 * approach and an exit and reports a blocking owner, refreshApproach keeps or replaces a live
 * traversal, and dockingBlocker checks one leg against obstacles and the near future of moving
 * traffic.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure route-intersection policies for docking approaches. */
public final class DockTrafficGeometry {
    /**
     * A route that touches a static obstacle costs this much, far above the 1,000,000 per traffic
     * conflict and the 10,000 detour charge.
     */
    public static final double BLOCKED_COST = 1_000_000_000.0D;

    private DockTrafficGeometry() {}

    public record Obstacle(UUID owner, List<AABB> bounds) {
        public Obstacle {
            bounds = List.copyOf(bounds);
        }
    }

    public record Movement(UUID owner, List<Vec3> controls, List<AABB> hull, double speed) {
        public Movement(UUID owner, List<Vec3> controls, List<AABB> hull) {
            this(owner, controls, hull, 1.0D);
        }

        public Movement {
            controls = List.copyOf(controls);
            hull = List.copyOf(hull);
            // NaN, infinite or negative speeds become 0, so dockingBlocker treats such a movement
            // as standing at its first control point.
            speed = Double.isFinite(speed) ? Math.max(0.0D, speed) : 0.0D;
        }
    }

    public record Traffic(List<Obstacle> berths, List<Movement> movements) {
        public static final Traffic EMPTY = new Traffic(List.of(), List.of());

        public Traffic {
            berths = List.copyOf(berths);
            movements = List.copyOf(movements);
        }
    }

    /** Adds a penalty per conflicting berth or movement, kept below the blocked cost. */
    public static double trafficCost(List<Vec3> controls, List<AABB> hull, Traffic traffic) {
        // Each berth is tested on its own, so every conflicting berth adds a charge, not just the
        // first.
        double cost = 0.0D;
        for (Obstacle berth : traffic.berths()) {
            if (blocker(controls, hull, List.of(berth)) != null) cost += 1_000_000.0D;
        }
        for (Movement movement : traffic.movements()) {
            if (routesConflict(controls, hull, movement.controls(), movement.hull())) cost += 1_000_000.0D;
        }
        return cost;
    }

    public static Optional<SplinePathNetwork.Route> selectRoute(List<SplinePathNetwork.Route> routes,
            Vec3 position, List<AABB> hull, Traffic traffic) {
        // Ties are broken in this order: lower traffic cost, lower priority value, then shorter
        // length plus straight distance from position to the endpoint (the distance is skipped
        // when position is null), then endpointId. An empty list gives an empty Optional.
        return routes.stream().min(Comparator
                .comparingDouble((SplinePathNetwork.Route route) ->
                        trafficCost(route.controls(), hull, traffic))
                .thenComparingInt(SplinePathNetwork.Route::priority)
                .thenComparingDouble(route -> route.length() + (position == null
                        ? 0.0D : position.distanceTo(route.endpoint())))
                .thenComparing(SplinePathNetwork.Route::endpointId));
    }

    public record Assessment(List<Vec3> controls, double exitDistance, UUID blocker) {
        public Assessment {
            controls = List.copyOf(controls);
        }

        /**
         * Double.MAX_VALUE is the exit distance that assess stores when no exit route exists.
         */
        public boolean reachable() {
            return !controls.isEmpty() && exitDistance < Double.MAX_VALUE;
        }
    }

    /** Returns the first obstacle, or movement within the time horizon, that conflicts with the leg. */
    public static UUID dockingBlocker(List<Vec3> leg, List<AABB> hull, Collection<Obstacle> obstacles,
            Traffic traffic, double futureSeconds) {
        UUID blockedBerth = blocker(leg, hull, obstacles);
        if (blockedBerth != null) return blockedBerth;

        // Each movement is cut to the distance it covers within the horizon: speed 2 and 3 seconds
        // keep its first 6 blocks of route, and a horizon of 0 keeps only its first point.
        double horizon = Double.isFinite(futureSeconds) ? Math.max(0.0D, futureSeconds) : 0.0D;
        for (Movement movement : traffic.movements()) {
            if (routesConflict(leg, hull, routePrefix(movement.controls(),
                    movement.speed() * horizon), movement.hull()))
                return movement.owner();
        }
        return null;
    }

    /** Boxes covering each hull part between consecutive route points. */
    public static List<AABB> sweptBounds(List<Vec3> route, List<AABB> relativeHull, double grow) {
        // Produces route.size() times hull-size boxes. The last point pairs with itself, so its
        // boxes only cover the hull there, and grow is never negative.
        List<AABB> swept = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) {
            for (AABB part : relativeHull) {
                AABB start = part.move(route.get(i));
                AABB end = part.move(route.get(Math.min(i + 1, route.size() - 1)));
                swept.add(start.minmax(end).inflate(Math.max(0.0D, grow)));
            }
        }
        return List.copyOf(swept);
    }

    /**
     * Walks the segments, subtracting each one's length. For example, points at x = 0, 4, 10 with
     * length 6 give 0, 4 and an interpolated 6. A length of 0 or less keeps only the first point,
     * and a length beyond the route keeps all of it.
     */
    private static List<Vec3> routePrefix(List<Vec3> route, double length) {
        if (route.isEmpty()) return route;
        List<Vec3> prefix = new ArrayList<>();
        prefix.add(route.getFirst());
        for (int i = 1; i < route.size() && length > 0.0D; i++) {
            Vec3 previous = route.get(i - 1);
            Vec3 next = route.get(i);
            double segment = previous.distanceTo(next);
            if (segment > length) {
                prefix.add(previous.lerp(next, length / segment));
                break;
            }
            prefix.add(next);
            length -= segment;
        }
        return List.copyOf(prefix);
    }

    /** Keeps the current traversal unless a safe continuation is better or the current one is blocked. */
    public static SplineRouteTraversal refreshApproach(DockingApproachPath approach, Vec3 berth,
            Vec3 pad, Vec3 dock, SplineRouteTraversal current, Vec3 ship, List<AABB> hull,
            Collection<Obstacle> obstacles) {
        return refreshApproach(approach, berth, pad, dock, current, ship, hull, obstacles,
                Traffic.EMPTY);
    }

    public static SplineRouteTraversal refreshApproach(DockingApproachPath approach, Vec3 berth,
            Vec3 pad, Vec3 dock, SplineRouteTraversal current, Vec3 ship, List<AABB> hull,
            Collection<Obstacle> obstacles, Traffic traffic) {
        List<Vec3> remaining = current.captured()
                ? current.remainingControls(ship) : current.spline().waypoints();
        // The traversal is kept only when the part ahead, plus the straight leg from its last
        // waypoint to the berth, is clear and has no traffic conflict.
        if (blocker(remaining, hull, obstacles) == null
                && blocker(List.of(current.spline().waypoints().getLast(), berth), hull, obstacles) == null
                && trafficCost(remaining, hull, traffic) == 0.0D) return current;

        List<SplinePathNetwork.Route> safe = new ArrayList<>();
        Map<SplinePathNetwork.Route, SplineRouteTraversal> byRoute = new HashMap<>();
        SplinePathNetwork network = approach.worldNetwork(berth, pad, dock);
        for (SplinePathNetwork.Route route : approach.routes(berth, pad, dock, false,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls))) {
            // A candidate that cannot be spliced onto the current traversal is dropped.
            Optional<SplineRouteTraversal> spliced =
                    current.withContinuation(WaypointSpline.of(route.controls()), 0.25D);
            if (spliced.isEmpty()) continue;
            List<Vec3> routeRemaining = spliced.get().captured()
                    ? spliced.get().remainingControls(ship) : route.controls();
            if (blocker(routeRemaining, hull, obstacles) == null &&
                    blocker(List.of(route.controls().getLast(), berth), hull, obstacles) == null) {
                // The candidate is rebuilt from its remaining controls and their spline length, so
                // selectRoute ranks only what is still ahead; byRoute then maps it back to the
                // spliced traversal.
                SplinePathNetwork.Route live = new SplinePathNetwork.Route(route.endpointId(),
                        route.endpoint(), routeRemaining,
                        WaypointSpline.of(routeRemaining).length(), route.priority());
                safe.add(live);
                byRoute.put(live, spliced.get());
            }
        }
        // A safe candidate replaces the current traversal only when its traffic cost is strictly
        // lower or the current route or its berth leg is blocked. When no candidate is safe,
        // current is returned.
        return selectRoute(safe, ship, hull, traffic).filter(route ->
                trafficCost(route.controls(), hull, traffic)
                        < trafficCost(remaining, hull, traffic)
                || blocker(remaining, hull, obstacles) != null
                || blocker(List.of(current.spline().waypoints().getLast(), berth),
                        hull, obstacles) != null)
                .map(byRoute::get).orElse(current);
    }

    /** Picks an approach route, the best exit distance and a blocking owner, if any. */
    public static Assessment assess(DockingApproachPath approach, Vec3 berth, Vec3 pad, Vec3 dock,
            Vec3 ship, List<AABB> hull, Collection<Obstacle> obstacles) {
        return assess(approach, berth, pad, dock, ship, hull, obstacles, null);
    }

    public static Assessment assess(DockingApproachPath approach, Vec3 berth, Vec3 pad, Vec3 dock,
            Vec3 ship, List<AABB> hull, Collection<Obstacle> obstacles, Vec3 currentForward) {
        return assess(approach, berth, pad, dock, ship, hull, obstacles, currentForward, false);
    }

    public static Assessment assess(DockingApproachPath approach, Vec3 berth, Vec3 pad, Vec3 dock,
            Vec3 ship, List<AABB> hull, Collection<Obstacle> obstacles,
            Vec3 currentForward, boolean allowWaiting) {
        return assess(approach, berth, pad, dock, ship, hull, obstacles,
                currentForward, allowWaiting, Traffic.EMPTY);
    }

    public static Assessment assess(DockingApproachPath approach, Vec3 berth, Vec3 pad, Vec3 dock,
            Vec3 ship, List<AABB> hull, Collection<Obstacle> obstacles,
            Vec3 currentForward, boolean allowWaiting, Traffic traffic) {
        UUID blocker = null;
        List<SplinePathNetwork.Route> routes = new java.util.ArrayList<>();
        List<SplinePathNetwork.Route> waiting = new ArrayList<>();
        SplinePathNetwork network = approach.worldNetwork(berth, pad, dock);
        // Every candidate goes into waiting, but only unblocked ones go into routes; blocker ends
        // up as the owner from the last blocked candidate.
        for (SplinePathNetwork.Route route : approach.routes(berth, pad, dock, false,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls))) {
            // With a heading, a candidate counts only if the ship projects within 2 of it and the
            // route tangent there is within 60 degrees of the heading (dot at least 0.5).
            if (currentForward != null) {
                WaypointSpline.Projection current = WaypointSpline.of(route.controls()).project(ship);
                if (!current.found() || current.distance() > 2.0D
                        || current.tangent().normalize().dot(currentForward.normalize()) < 0.5D) continue;
            }
            List<Vec3> controls = currentForward == null ? route.controls()
                    : remainingRoute(route.controls(), ship, 2.0D);
            UUID routeBlocker = blocker(controls, hull, obstacles);
            if (routeBlocker == null) {
                routeBlocker = blocker(List.of(route.controls().getLast(), berth), hull, obstacles);
            }
            // The endpoint becomes the first remaining control, so selectRoute's distance term
            // measures how far the ship is from where the route continues. The length still
            // belongs to the full route.
            SplinePathNetwork.Route exposed = new SplinePathNetwork.Route(route.endpointId(),
                    controls.getFirst(), controls, route.length(), route.priority());
            waiting.add(exposed);
            if (routeBlocker == null) {
                routes.add(exposed);
            } else {
                blocker = routeBlocker;
            }
        }
        Optional<SplinePathNetwork.Route> selected = selectRoute(routes, ship, hull, traffic);
        // With allowWaiting, a blocked route may still be chosen for the ship to hold on.
        if (selected.isEmpty() && allowWaiting) selected = selectRoute(waiting, ship, hull, traffic);
        List<SplinePathNetwork.Route> exits = approach.routes(berth, pad, dock, true,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls));
        // Exit routes fill in a blocker only when no approach was blocked, and then take the first
        // blocked exit.
        for (SplinePathNetwork.Route route : exits) {
            UUID routeBlocker = blocker(route.controls(), hull, obstacles);
            if (blocker == null && routeBlocker != null) blocker = routeBlocker;
        }
        // Exits are ranked without a position and are not filtered by blockers; the chosen exit's
        // length becomes the exit distance.
        Optional<SplinePathNetwork.Route> exit = selectRoute(exits, null, hull, traffic);
        return new Assessment(selected.map(SplinePathNetwork.Route::controls).orElse(List.of()),
                exit.map(SplinePathNetwork.Route::length).orElse(Double.MAX_VALUE), blocker);
    }

    public static UUID blocker(List<Vec3> route, List<AABB> relativeHull, Collection<Obstacle> obstacles) {
        if (route.isEmpty() || relativeHull.isEmpty()) return null;
        for (Obstacle obstacle : obstacles) for (AABB committed : obstacle.bounds()) {
            for (AABB part : relativeHull) {
                // The region holds every route point at which this hull part would overlap the
                // obstacle box, plus a 0.25 margin. For example, an obstacle at x 10..12 and a
                // part at x -1..1 give 9..13, then 8.75..13.25.
                AABB region = new AABB(committed.minX - part.maxX, committed.minY - part.maxY,
                        committed.minZ - part.maxZ, committed.maxX - part.minX,
                        committed.maxY - part.minY, committed.maxZ - part.minZ).inflate(0.25D);
                Vec3 previous = route.getFirst();
                if (region.contains(previous)) return obstacle.owner();
                for (int i = 1; i < route.size(); i++) {
                    Vec3 next = route.get(i);
                    // A segment can cross the region with both ends outside, hence the clip test.
                    // A one-point route is tested by containment alone, and the first hit in
                    // collection order is returned.
                    if (region.contains(next) || region.clip(previous, next).isPresent())
                        return obstacle.owner();
                    previous = next;
                }
            }
        }
        return null;
    }

    public static double occupancyCost(List<Vec3> route, List<AABB> hull, Collection<Obstacle> obstacles) {
        return blocker(route, hull, obstacles) == null ? 0.0D : BLOCKED_COST;
    }

    public static boolean routesConflict(List<Vec3> first, List<AABB> firstHull,
            List<Vec3> second, List<AABB> secondHull) {
        if (first.isEmpty() || second.isEmpty()) return false;
        for (AABB a : firstHull) for (AABB b : secondHull) {
            // This region lives in the space of first point minus second point: part a at P
            // overlaps part b at Q exactly when P − Q lies in it, before the margin is added.
            AABB region = new AABB(b.minX - a.maxX, b.minY - a.maxY,
                    b.minZ - a.maxZ, b.maxX - a.minX,
                    b.maxY - a.minY, b.maxZ - a.minZ).inflate(0.25D);
            // Every segment is tested against every segment of the other route regardless of
            // timing, so the paths conflict if their swept volumes ever meet. A one-point route
            // acts as one zero-length segment.
            for (int i = 0; i < Math.max(1, first.size() - 1); i++) {
                Vec3 a0 = first.get(i), a1 = first.get(Math.min(i + 1, first.size() - 1));
                for (int j = 0; j < Math.max(1, second.size() - 1); j++) {
                    Vec3 b0 = second.get(j), b1 = second.get(Math.min(j + 1, second.size() - 1));
                    if (segmentsConflict(a0, a1, b0, b1, region)) return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentsConflict(Vec3 a0, Vec3 a1, Vec3 b0, Vec3 b1, AABB region) {
        // Quick reject: on some axis, the range of coordinate differences between the two segments
        // misses the region.
        if (Math.min(a0.x, a1.x) - Math.max(b0.x, b1.x) > region.maxX
                || Math.max(a0.x, a1.x) - Math.min(b0.x, b1.x) < region.minX
                || Math.min(a0.y, a1.y) - Math.max(b0.y, b1.y) > region.maxY
                || Math.max(a0.y, a1.y) - Math.min(b0.y, b1.y) < region.minY
                || Math.min(a0.z, a1.z) - Math.max(b0.z, b1.z) > region.maxZ
                || Math.max(a0.z, a1.z) - Math.min(b0.z, b1.z) < region.minZ) return false;
        // Points on the segments are a0 + s·u and b0 + t·v for s and t in 0..1, so their
        // difference is p + s·u − t·v. The unit square in (s, t) is clipped on each axis, and any
        // area left means some pair of points conflicts.
        Vec3 p = a0.subtract(b0), u = a1.subtract(a0), v = b1.subtract(b0);
        List<RouteFraction> polygon = List.of(new RouteFraction(0.0D, 0.0D),
                new RouteFraction(1.0D, 0.0D), new RouteFraction(1.0D, 1.0D),
                new RouteFraction(0.0D, 1.0D));
        double[] point = {p.x, p.y, p.z}, first = {u.x, u.y, u.z}, second = {v.x, v.y, v.z};
        double[] min = {region.minX, region.minY, region.minZ};
        double[] max = {region.maxX, region.maxY, region.maxZ};
        for (int axis = 0; axis < 3 && !polygon.isEmpty(); axis++) {
            // On each axis, p + s·u − t·v ≤ max becomes s·u − t·v ≤ max − p, and ≥ min becomes
            // −s·u + t·v ≤ p − min.
            polygon = clipFractions(polygon, first[axis], -second[axis], max[axis] - point[axis]);
            polygon = clipFractions(polygon, -first[axis], second[axis], point[axis] - min[axis]);
        }
        return !polygon.isEmpty();
    }

    /**
     * Clips a convex polygon to the half-plane a·s + b·t ≤ d. It walks the edges from the last
     * vertex round to the first, adding the crossing point wherever an edge enters or leaves.
     */
    private static List<RouteFraction> clipFractions(List<RouteFraction> polygon, double a,
            double b, double d) {
        if (polygon.isEmpty()) return polygon;
        List<RouteFraction> out = new ArrayList<>();
        RouteFraction previous = polygon.getLast();
        double previousDistance = a * previous.first() + b * previous.second() - d;
        for (RouteFraction current : polygon) {
            double distance = a * current.first() + b * current.second() - d;
            // The 1e-9 tolerance keeps boundary points, so segments that only touch still count as
            // a conflict.
            boolean previousInside = previousDistance <= 1.0E-9D;
            boolean currentInside = distance <= 1.0E-9D;
            if (currentInside != previousInside) {
                // This is the fraction along the edge where the signed distance reaches zero. The
                // inside tests differ, so the two distances differ and the division is defined.
                double percent = previousDistance / (previousDistance - distance);
                out.add(new RouteFraction(previous.first() + (current.first() - previous.first()) * percent,
                        previous.second() + (current.second() - previous.second()) * percent));
            }
            if (currentInside) out.add(current);
            previous = current;
            previousDistance = distance;
        }
        return out;
    }

    /**
     * s is the fraction along the first segment and t the fraction along the second.
     */
    private record RouteFraction(double first, double second) {}

    /** Free distance along a direction, up to the range, before the hull meets an obstacle. */
    public static double clearance(Vec3 start, Vec3 axis, double max, List<AABB> hull,
            Collection<Obstacle> obstacles) {
        Vec3 end = start.add(axis.normalize().scale(max));
        double free = max;
        for (Obstacle obstacle : obstacles) for (AABB committed : obstacle.bounds()) {
            for (AABB part : hull) {
                AABB region = new AABB(committed.minX - part.maxX, committed.minY - part.maxY,
                        committed.minZ - part.maxZ, committed.maxX - part.minX,
                        committed.maxY - part.minY, committed.maxZ - part.minZ);
                // Regions that already contain the start are skipped, so an existing overlap does
                // not stop the probe. For example, start x 0, axis +x, max 10 and a region at x
                // 4..6 give 4; unlike blocker, no margin is added.
                if (region.contains(start)) continue;
                Optional<Vec3> contact = region.clip(start, end);
                if (contact.isPresent()) free = Math.min(free, start.distanceTo(contact.get()));
            }
        }
        return free;
    }

    /** Drops the already passed part of the route, starting from the projected position. */
    public static List<Vec3> remainingRoute(List<Vec3> route, Vec3 position, double acceptanceRadius) {
        WaypointSpline spline = WaypointSpline.of(route);
        WaypointSpline.Projection current = spline.project(position);
        // A position that is not found, or lies farther than the radius, leaves the route whole.
        if (!current.found() || current.distance() > acceptanceRadius) return route;
        List<Vec3> remaining = new ArrayList<>();
        remaining.add(current.position());
        // The projection is followed by the waypoints after its segment: points p0..p3 projected
        // onto segment 1 give the projection, then p2 and p3.
        remaining.addAll(route.subList(Math.min(route.size(), current.segmentIndex() + 1), route.size()));
        return WaypointSpline.of(remaining).waypoints();
    }

    public static double detourCost(SplinePathNetwork network, List<Vec3> controls) {
        if (network.isEmpty() || controls.isEmpty()) return 0.0D;
        // Only the network's first path counts, and any control 0.5 or more from it costs a flat
        // 10,000, however many points stray.
        WaypointSpline primary = network.spline(network.paths().getFirst().id());
        boolean off = controls.stream().anyMatch(point -> primary.project(point).distance() >= 0.5D);
        return off ? 10_000.0D : 0.0D;
    }
}
