/*
 * Collision and traffic checks for ships that follow waypoint routes into and out of a docking
 * bay. The ship's hull is a list of boxes relative to a reference point, and each obstacle box is
 * grown by that hull, so the question "does the hull overlap it?" becomes "is the reference point
 * inside it?". The checks are layered from bottom to top: segment-pair fraction clipping, then the
 * blocker and conflict tests, then summed costs and route selection. refreshApproach and assess
 * sit on top of these and call approach.routes, which scores routes with the occupancy, traffic
 * and detour costs. The records copy their lists on construction, so later changes to a caller's
 * list do not reach them.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Geometric reservation checks shared by route planners and their docking controller. */
public final class DockTrafficGeometry {
    /** Blocking bounds owned by one entity. */
    public record Obstacle(UUID owner, List<AABB> bounds) {
        public Obstacle {
            // List.copyOf makes an unmodifiable copy, so the obstacle keeps the boxes it was built
            // with.
            bounds = List.copyOf(bounds);
        }
    }

    /** Another ship's hull moving along its route at a given speed. */
    public record Movement(UUID owner, List<Vec3> controls, List<AABB> hull, double speed) {
        /**
         * Convenience form that moves at speed 1.0, so over a horizon of 5 seconds the predicted
         * prefix covers 5 units.
         */
        public Movement(UUID owner, List<Vec3> controls, List<AABB> hull) {
            this(owner, controls, hull, 1.0);
        }

        public Movement {
            controls = List.copyOf(controls);
            hull = List.copyOf(hull);
            // Negative speeds clamp to 0 and NaN or infinite speeds become 0, so a bad speed makes
            // dockingBlocker predict only the movement's first point.
            speed = Double.isFinite(speed) ? Math.max(0.0, speed) : 0.0;
        }
    }

    /** Occupied berths and moving traffic considered when choosing a route. */
    public record Traffic(List<Obstacle> berths, List<Movement> movements) {
        /**
         * Shared no-traffic value used by the shorter overloads, so that trafficCost always
         * returns 0.0 for them.
         */
        public static final Traffic EMPTY = new Traffic(List.of(), List.of());

        public Traffic {
            berths = List.copyOf(berths);
            movements = List.copyOf(movements);
        }
    }

    /** Cost assigned to a route that is blocked by an obstacle. */
    public static final double BLOCKED_COST = 1_000_000_000.0;

    /** Sums a fixed penalty for each berth or movement the route conflicts with. */
    public static double trafficCost(List<Vec3> controls, List<AABB> hull, Traffic traffic) {
        // Each conflict adds 1,000,000, which stays below BLOCKED_COST, so one static blockage
        // outweighs up to 999 traffic conflicts in the summed route cost.
        double cost = 0.0;
        for (Obstacle berth : traffic.berths())
            if (blocker(controls, hull, List.of(berth)) != null) cost += 1_000_000.0;
        for (Movement movement : traffic.movements())
            if (routesConflict(controls, hull, movement.controls(), movement.hull())) cost += 1_000_000.0;
        return cost;
    }

    /** Picks the route with the lowest traffic cost, then priority, then length plus distance to its endpoint, then endpoint id. */
    public static Optional<SplinePathNetwork.Route> selectRoute(
            List<SplinePathNetwork.Route> routes, Vec3 position, List<AABB> hull, Traffic traffic) {
        // Stream.min with this comparator: for example, two routes with zero traffic cost and
        // equal priority are separated by length plus straight-line distance from position to
        // endpoint, and a lower priority number wins. A null position drops the distance term.
        // Empty input gives an empty Optional.
        return routes.stream().min(
                Comparator.comparingDouble((SplinePathNetwork.Route route) ->
                        trafficCost(route.controls(), hull, traffic))
                        .thenComparingInt(SplinePathNetwork.Route::priority)
                        .thenComparingDouble(route -> route.length() +
                                (position == null ? 0.0 : position.distanceTo(route.endpoint())))
                        .thenComparing(SplinePathNetwork.Route::endpointId));
    }

    /** Best candidates for entering or leaving one docking bay. */
    public record Assessment(List<Vec3> controls, double exitDistance, UUID blocker) {
        public Assessment {
            controls = List.copyOf(controls);
        }

        /**
         * Reachable needs a chosen approach and a real exit, because assess stores
         * Double.MAX_VALUE as the exit distance when no exit route exists.
         */
        public boolean reachable() { return !controls.isEmpty() && exitDistance < Double.MAX_VALUE; }
    }

    /** Returns a static blocker on the leg, or the owner of a movement whose route within the time horizon conflicts with it. */
    public static UUID dockingBlocker(List<Vec3> leg, List<AABB> hull,
                                      java.util.Collection<Obstacle> obstacles, Traffic traffic, double seconds) {
        // Static obstacles are checked first and their owner is returned before any traffic is
        // looked at.
        UUID blocked = blocker(leg, hull, obstacles);
        if (blocked != null) return blocked;
        // NaN or infinite seconds become a zero horizon, which cuts each movement to its first
        // point.
        double horizon = Double.isFinite(seconds) ? Math.max(0.0, seconds) : 0.0;
        for (Movement movement : traffic.movements()) {
            // Only the stretch the movement can cover in the horizon is compared. For example,
            // speed 2 over 3 seconds keeps the first 6 units of its route.
            List<Vec3> predicted = routePrefix(movement.controls(), movement.speed() * horizon);
            if (routesConflict(leg, hull, predicted, movement.hull())) return movement.owner();
        }
        return null;
    }

    /** Bounds covering a rigid hull while its reference point moves between two consecutive waypoints. */
    public static List<AABB> sweptBounds(List<Vec3> route, List<AABB> hull, double margin) {
        // Each waypoint pairs with the next, and the last pairs with itself. A route of n points
        // therefore yields n boxes per hull box, with the final one just the hull at the endpoint,
        // all grown by the margin, which is clamped to at least 0.
        List<AABB> res = new ArrayList<>();
        for (int idx = 0; idx < route.size(); idx++)
            for (AABB box : hull)
                res.add(box.move(route.get(idx)).minmax(box.move(route.get(Math.min(idx + 1, route.size() - 1))))
                        .inflate(Math.max(0.0, margin)));
        return List.copyOf(res);
    }

    /** Leading portion of a waypoint route constrained to a bounded remaining distance. */
    public static List<Vec3> routePrefix(List<Vec3> route, double distance) {
        // An empty route is returned as the same instance rather than a copy.
        if (route.isEmpty()) return route;
        List<Vec3> res = new ArrayList<>(); res.add(route.getFirst());
        // A distance of zero or less keeps just the first point. Example: route
        // (0,0,0),(4,0,0),(10,0,0) with distance 6 takes the 4-unit first leg, then cuts the
        // 6-unit second leg at 2/6, ending at (6,0,0).
        for (int idx = 1; idx < route.size() && distance > 0.0; idx++) {
            Vec3 prev = route.get(idx - 1), next = route.get(idx);
            double length = prev.distanceTo(next);
            if (length > distance) { res.add(prev.lerp(next, distance / length)); break; }
            res.add(next); distance -= length;
        }
        return List.copyOf(res);
    }

    /** Keeps an already selected and captured route while it stays clear; reroutes only when necessary. */
    public static SplineRouteTraversal refreshApproach(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            SplineRouteTraversal retained, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles) {
        // Delegates with no traffic.
        return refreshApproach(approach, tip, facing, up, retained, position, hull, obstacles, Traffic.EMPTY);
    }

    public static SplineRouteTraversal refreshApproach(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            SplineRouteTraversal retained, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Traffic traffic) {
        // Uses tip as the docking position, so the final-leg check runs from the spline's last
        // waypoint to the tip.
        return refreshApproach(approach, tip, facing, up, retained, position, hull, obstacles, traffic, tip);
    }

    /** Also checks the final leg from the route's end to the docking position. */
    public static SplineRouteTraversal refreshApproach(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            SplineRouteTraversal retained, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Traffic traffic, Vec3 dockingPosition) {
        // A captured traversal is judged only on what is left ahead of position. One not yet
        // captured is judged on its whole spline.
        List<Vec3> remaining = retained.captured() ? retained.remainingControls(position) : retained.spline().waypoints();
        // Stays on the current route only if it is captured, its remaining path and its final leg
        // to dockingPosition are free of static obstacles, and no traffic conflicts with it. Any
        // single failure falls through to replanning.
        if (retained.captured() && blocker(remaining, hull, obstacles) == null &&
            blocker(List.of(retained.spline().waypoints().getLast(), dockingPosition), hull, obstacles) == null &&
            trafficCost(remaining, hull, traffic) == 0.0) {
            return retained;
        }
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Route> available = new ArrayList<>();
        java.util.Map<SplinePathNetwork.Route, SplineRouteTraversal> continuations = new java.util.HashMap<>();
        // The cost lambda sums BLOCKED_COST for occupancy, 1,000,000 per traffic conflict and
        // 10,000 for leaving the primary lane, in that order of weight.
        for (SplinePathNetwork.Route candidate : approach.routes(tip, facing, up, false, controls ->
            occupancyCost(controls, hull, obstacles) + trafficCost(controls, hull, traffic) + detourCost(network, controls))) {
            // The candidate must continue from the current traversal with the 0.25 parameter. An
            // empty Optional means it cannot be joined and it is skipped.
            Optional<SplineRouteTraversal> next = retained.withContinuation(WaypointSpline.of(candidate.controls()), 0.25);
            if (next.isEmpty()) continue;
            // When the continuation is already captured, the route is cut to the part still ahead,
            // and its length is recomputed from those controls below.
            List<Vec3> controls = next.get().captured() ? next.get().remainingControls(position) : candidate.controls();
            // Candidates blocked on their own path or on the leg from their end to dockingPosition
            // are dropped, so only statically clear routes reach selectRoute.
            if (blocker(controls, hull, obstacles) != null ||
                blocker(List.of(candidate.controls().getLast(), dockingPosition), hull, obstacles) != null) continue;
            SplinePathNetwork.Route route = new SplinePathNetwork.Route(candidate.endpointId(),
                candidate.endpoint(), controls, WaypointSpline.of(controls).length(), candidate.priority());
            // The map links the rebuilt Route back to its traversal, so the chosen route can be
            // returned as a SplineRouteTraversal.
            available.add(route); continuations.put(route, next.get());
        }
        Optional<SplinePathNetwork.Route> selected = selectRoute(available, position, hull, traffic);
        // Keeps the retained route when nothing qualifies. It also keeps it when the route is
        // captured, still statically clear, and the best alternative has no lower traffic cost, so
        // equal-cost alternatives never cause a switch.
        if (selected.isEmpty() || (retained.captured() && trafficCost(selected.get().controls(), hull, traffic) >=
            trafficCost(remaining, hull, traffic) && blocker(remaining, hull, obstacles) == null &&
            blocker(List.of(retained.spline().waypoints().getLast(), dockingPosition), hull, obstacles) == null)) return retained;
        return continuations.get(selected.get());
    }

    /**
     * Shortest form: any route direction, no traffic waiting, no traffic, with tip as the docking
     * position.
     */
    public static Assessment assess(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles) {
        // A null continuingForward disables the direction filter in the full overload.
        return assess(approach, tip, facing, up, position, hull, obstacles, null);
    }

    /** Evaluates only candidates that can be continued forward from the current route state. */
    public static Assessment assess(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Vec3 continuingForward) {
        // Passes false, so when every candidate is blocked no approach is chosen.
        return assess(approach, tip, facing, up, position, hull, obstacles, continuingForward, false);
    }

    /** When no route is clear and waitForTraffic is set, falls back to the best blocked route. */
    public static Assessment assess(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Vec3 continuingForward, boolean waitForTraffic) {
        // Delegates with no traffic, so only static obstacles affect the result.
        return assess(approach, tip, facing, up, position, hull, obstacles, continuingForward, waitForTraffic,
                Traffic.EMPTY);
    }

    /** Also penalizes routes that conflict with the given traffic. */
    public static Assessment assess(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Vec3 continuingForward, boolean waitForTraffic, Traffic traffic) {
        // Uses tip as the docking position for the final-leg check.
        return assess(approach, tip, facing, up, position, hull, obstacles, continuingForward, waitForTraffic, traffic, tip);
    }

    /** Also checks the final leg from each route's end to the docking position. */
    public static Assessment assess(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 position, List<AABB> hull,
            java.util.Collection<Obstacle> obstacles, Vec3 continuingForward, boolean waitForTraffic,
            Traffic traffic, Vec3 dockingPosition) {
        // Candidates are ordered through the same three-part cost as in refreshApproach.
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Route> candidates = approach.routes(tip, facing, up, false, controls ->
            occupancyCost(controls, hull, obstacles) + trafficCost(controls, hull, traffic) +
            detourCost(network, controls));
        List<SplinePathNetwork.Route> available = new ArrayList<>();
        List<SplinePathNetwork.Route> waiting = new ArrayList<>();
        // Ends up holding the owner from the last blocked approach candidate. Exit blockers fill
        // it only if no approach was blocked.
        UUID blocker = null;
        for (SplinePathNetwork.Route candidate : candidates) {
            if (continuingForward != null) {
                // The ship must lie within 2.0 of the candidate and head along it. A dot product
                // of at least 0.5 between the unit tangent and the heading means an angle of 60
                // degrees or less.
                WaypointSpline.Projection projection = WaypointSpline.of(candidate.controls()).project(position);
                if (!projection.found() || projection.distance() > 2.0 ||
                        projection.tangent().normalize().dot(continuingForward.normalize()) < 0.5) continue;
            }
            // Without a heading the whole route is checked. With one, only the part ahead of the
            // projection is checked, using capture radius 2.0.
            List<Vec3> remaining = continuingForward == null
                ? candidate.controls() : remainingRoute(candidate.controls(), position, 2.0);
            UUID blocked = blocker(remaining, hull, obstacles);
            if (blocked == null) blocked = blocker(List.of(candidate.controls().getLast(), dockingPosition), hull, obstacles);
            // The endpoint slot holds the first remaining point, so selectRoute's distance term
            // measures from position to where the remaining route starts. The length stays the
            // candidate's full length.
            SplinePathNetwork.Route route = new SplinePathNetwork.Route(candidate.endpointId(),
                    remaining.getFirst(), remaining, candidate.length(), candidate.priority());
            // Every candidate goes into waiting, blocked or not, so that waitForTraffic can still
            // choose a route when none is clear.
            waiting.add(route);
            if (blocked == null) available.add(route);
            else blocker = blocked;
        }
        Optional<SplinePathNetwork.Route> selected = selectRoute(available, position, hull, traffic);
        // With waitForTraffic set, the fallback picks among all candidates, including blocked
        // ones, by traffic cost and then priority.
        if (selected.isEmpty() && waitForTraffic) selected = selectRoute(waiting, position, hull, traffic);
        // Exit routes use the true flag on approach.routes. They feed only exitDistance and the
        // fallback blocker.
        List<SplinePathNetwork.Route> exits = approach.routes(tip, facing, up, true, controls ->
            occupancyCost(controls, hull, obstacles) + trafficCost(controls, hull, traffic) + detourCost(network, controls));
        for (SplinePathNetwork.Route candidate : exits) {
            UUID blocked = blocker(candidate.controls(), hull, obstacles);
            if (blocker == null && blocked != null) blocker = blocked;
        }
        // All exit routes, blocked or not, go to selection with a null position, so the choice
        // ignores distance from the ship.
        Optional<SplinePathNetwork.Route> exit = selectRoute(exits, null, hull, traffic);
        // No approach gives empty controls, and no exit gives Double.MAX_VALUE, so reachable() is
        // false in either case.
        return new Assessment(selected.map(SplinePathNetwork.Route::controls).orElse(List.of()),
                exit.map(SplinePathNetwork.Route::length).orElse(Double.MAX_VALUE), blocker);
    }

    /** Returns the first obstacle blocking a rigid hull moving through the route; null means clear. */
    public static UUID blocker(List<Vec3> route, List<AABB> relativeHull, java.util.Collection<Obstacle> obstacles) {
        // An empty route or an empty hull is always reported as clear.
        if (route.isEmpty() || relativeHull.isEmpty()) return null;
        // Obstacles are scanned in collection order, and the first one whose grown box is touched
        // is returned, not the nearest one.
        for (Obstacle obstacle : obstacles) for (AABB fixed : obstacle.bounds()) for (AABB hull : relativeHull) {
            // Grows the fixed box by the hull box so the point test stands for a hull overlap.
            // Example: fixed x 10..12 with hull x -1..1 gives 9..13, then the 0.25 padding gives
            // 8.75..13.25.
            AABB expanded = new AABB(fixed.minX - hull.maxX, fixed.minY - hull.maxY, fixed.minZ - hull.maxZ,
                    fixed.maxX - hull.minX, fixed.maxY - hull.minY, fixed.maxZ - hull.minZ).inflate(0.25);
            Vec3 prev = route.getFirst();
            // The start is tested separately because clip only reports where a segment enters the
            // box, not that it begins inside.
            if (expanded.contains(prev)) return obstacle.owner();
            for (int idx = 1; idx < route.size(); idx++) {
                Vec3 next = route.get(idx);
                if (expanded.contains(next) || expanded.clip(prev, next).isPresent()) return obstacle.owner();
                prev = next;
            }
        }
        return null;
    }

    /** Returns BLOCKED_COST when the route is blocked, otherwise zero. */
    public static double occupancyCost(List<Vec3> route, List<AABB> hull, java.util.Collection<Obstacle> obstacles) {
        // Turns the blocker test into a cost for route scoring. The 1e9 value dominates the
        // traffic and detour terms it is summed with.
        return blocker(route, hull, obstacles) == null ? 0.0 : BLOCKED_COST;
    }

    /** True when two ships whose centers occupy the respective routes cannot satisfy their combined hull gap. */
    public static boolean routesConflict(List<Vec3> first, List<AABB> firstHull,
                                         List<Vec3> second, List<AABB> secondHull) {
        // An empty route on either side never conflicts.
        if (first.isEmpty() || second.isEmpty()) return false;
        for (AABB a : firstHull) for (AABB b : secondHull) {
            // The box holds the first position minus the second position at which hull boxes a and
            // b overlap, padded by 0.25.
            AABB expanded = new AABB(b.minX - a.maxX, b.minY - a.maxY, b.minZ - a.maxZ,
                    b.maxX - a.minX, b.maxY - a.minY, b.maxZ - a.minZ).inflate(0.25);
            // Math.max(1, size - 1) plus the clamped end index makes a single-point route act as
            // one zero-length segment. Every segment is tested against every segment of the other
            // route.
            for (int idx = 0; idx < Math.max(1, first.size() - 1); idx++) {
                Vec3 start = first.get(idx), end = first.get(Math.min(idx + 1, first.size() - 1));
                for (int other = 0; other < Math.max(1, second.size() - 1); other++)
                    if (segmentsConflict(start, end, second.get(other),
                            second.get(Math.min(other + 1, second.size() - 1)), expanded)) return true;
            }
        }
        return false;
    }

    /** Earliest reference-position overlap while two rigid hulls travel distinct routes. */
    public record SweepIntersection(double firstFraction, double secondFraction,
                                    Vec3 firstPosition, Vec3 secondPosition) {}

    /**
     * Returns the meeting point reached earliest along the first segment, with ties broken by the
     * earlier point along the second. Both fractions run from 0 to 1 and are mapped to world
     * positions by lerp.
     */
    public static Optional<SweepIntersection> sweptIntersection(
            Vec3 start, Vec3 end, List<AABB> hull, Vec3 otherStart, Vec3 otherEnd, List<AABB> otherHull, double margin) {
        SweepIntersection selected = null;
        // A negative, NaN or infinite margin becomes 0 padding.
        double padding = Double.isFinite(margin) ? Math.max(0.0, margin) : 0.0;
        for (AABB a : hull) for (AABB b : otherHull) {
            AABB expanded = new AABB(b.minX - a.maxX, b.minY - a.maxY, b.minZ - a.maxZ,
                    b.maxX - a.minX, b.maxY - a.minY, b.maxZ - a.minZ).inflate(padding);
            // Only polygon vertices are checked. That is enough, because the smallest fraction
            // over a convex polygon is always at a vertex.
            for (RouteFraction point : segmentFractions(start, end, otherStart, otherEnd, expanded)) {
                // The 1.0e-9 tolerance treats nearly equal first fractions as equal, so the second
                // fraction decides between them.
                if (selected == null || point.first() < selected.firstFraction() - 1.0e-9 ||
                        (Math.abs(point.first() - selected.firstFraction()) <= 1.0e-9
                                && point.second() < selected.secondFraction())) {
                    selected = new SweepIntersection(point.first(), point.second(),
                            start.lerp(end, point.first()), otherStart.lerp(otherEnd, point.second()));
                }
            }
        }
        return Optional.ofNullable(selected);
    }

    /** True when the two segments come within the given relative bounds of each other. */
    private static boolean segmentsConflict(Vec3 start, Vec3 end, Vec3 otherStart, Vec3 otherEnd, AABB bounds) {
        // Any surviving polygon vertex means some pair of points, one on each segment, are within
        // the bounds.
        return !segmentFractions(start, end, otherStart, otherEnd, bounds).isEmpty();
    }

    /** Region of fraction pairs along both segments where their difference lies inside the bounds. */
    private static List<RouteFraction> segmentFractions(
            Vec3 start, Vec3 end, Vec3 otherStart, Vec3 otherEnd, AABB bounds) {
        // Quick rejection: if the range of start-minus-other differences on any axis misses the
        // bounds, the clipping is skipped.
        if (Math.min(start.x, end.x) - Math.max(otherStart.x, otherEnd.x) > bounds.maxX ||
            Math.max(start.x, end.x) - Math.min(otherStart.x, otherEnd.x) < bounds.minX ||
            Math.min(start.y, end.y) - Math.max(otherStart.y, otherEnd.y) > bounds.maxY ||
            Math.max(start.y, end.y) - Math.min(otherStart.y, otherEnd.y) < bounds.minY ||
            Math.min(start.z, end.z) - Math.max(otherStart.z, otherEnd.z) > bounds.maxZ ||
            Math.max(start.z, end.z) - Math.min(otherStart.z, otherEnd.z) < bounds.minZ) return List.of();
        // The difference at fractions s and t is origin + s*first - t*second. Each axis bound is
        // linear in s and t, so it cuts the unit square along a straight line.
        Vec3 origin = start.subtract(otherStart);
        Vec3 first = end.subtract(start);
        Vec3 second = otherEnd.subtract(otherStart);
        // Starts from the whole (s,t) unit square, listed in order around its edge.
        List<RouteFraction> polygon = List.of(
                new RouteFraction(0.0, 0.0), new RouteFraction(1.0, 0.0),
                new RouteFraction(1.0, 1.0), new RouteFraction(0.0, 1.0));
        double[] base = {origin.x, origin.y, origin.z};
        double[] a = {first.x, first.y, first.z}, b = {second.x, second.y, second.z};
        double[] min = {bounds.minX, bounds.minY, bounds.minZ};
        double[] max = {bounds.maxX, bounds.maxY, bounds.maxZ};
        // Two half-planes per axis enforce min <= difference <= max. The loop stops early once the
        // polygon is empty.
        for (int axis = 0; axis < 3 && !polygon.isEmpty(); axis++) {
            // Enforces the upper bound: base + a*s - b*t <= max, rearranged as a*s - b*t <= max -
            // base.
            polygon = clipFractions(polygon, a[axis], -b[axis], max[axis] - base[axis]);
            // Enforces the lower bound: base + a*s - b*t >= min, negated into the same <= form.
            polygon = clipFractions(polygon, -a[axis], b[axis], base[axis] - min[axis]);
        }
        return polygon;
    }

    /** Clips a polygon to the half-plane first * x + second * y <= boundary. */
    private static List<RouteFraction> clipFractions(
            List<RouteFraction> polygon, double first, double second, double boundary) {
        // Works like Sutherland–Hodgman clipping against one line. Vertex order is kept, so the
        // result stays a convex ring.
        if (polygon.isEmpty()) return polygon;
        List<RouteFraction> res = new ArrayList<>();
        // Starts from the last vertex so the closing edge back to the first vertex is also
        // clipped.
        RouteFraction prev = polygon.getLast();
        double previous = first * prev.first() + second * prev.second() - boundary;
        for (RouteFraction point : polygon) {
            double val = first * point.first() + second * point.second() - boundary;
            // When the side changes across an edge, a crossing point is added. Example: previous 2
            // and val -1 give fraction 2/3 along the edge.
            if (val <= 1e-9 != previous <= 1e-9) {
                double fraction = previous / (previous - val);
                res.add(new RouteFraction(prev.first() + (point.first() - prev.first()) * fraction,
                        prev.second() + (point.second() - prev.second()) * fraction));
            }
            // Vertices within 1e-9 of the boundary count as inside, which keeps touching contacts.
            if (val <= 1e-9) res.add(point);
            prev = point; previous = val;
        }
        return res;
    }

    /**
     * Fraction pair, from 0 to 1, along the first and second segments.
     */
    private record RouteFraction(double first, double second) {}

    /** Simulates a rigid hull's reference point and returns how far it can travel before blocking. */
    public static double clearance(List<Vec3> route, double range, List<AABB> relativeHull,
                                   java.util.Collection<Obstacle> obstacles) {
        // The budget starts at range, clamped to at least 0 with NaN or infinity becoming 0. Each
        // hit lowers it, and the loop stops once the distance walked reaches it.
        double res = Double.isFinite(range) ? Math.max(0.0, range) : 0.0, distance = 0.0;
        for (int idx = 0; idx < route.size() && distance < res; idx++) {
            Vec3 start = route.get(idx),
                    end = route.get(Math.min(idx + 1, route.size() - 1));
            double length = start.distanceTo(end);
            // Zero-length legs are skipped, except in a one-point route, which is still tested as
            // a point.
            if (length <= 1.0e-9 && route.size() > 1) continue;
            // The leg is shortened to what remains of the budget. Example: range 5 with 3 already
            // walked cuts a 4-unit leg at fraction 0.5.
            if (length > res - distance) end = start.lerp(end, (res - distance) / length);
            for (Obstacle obstacle : obstacles) for (AABB fixed : obstacle.bounds())
                for (AABB hull : relativeHull) {
                    AABB expanded = new AABB(fixed.minX - hull.maxX, fixed.minY - hull.maxY, fixed.minZ - hull.maxZ,
                            fixed.maxX - hull.minX, fixed.maxY - hull.minY, fixed.maxZ - hull.minZ).inflate(0.25);
                    // Starting inside an obstacle ends the search at the distance walked so far,
                    // unless allowsOverlapDeparture accepts this move. In that case the box is
                    // ignored for this leg.
                    if (expanded.contains(start)) {
                        Vec3 delta = end.subtract(start);
                        if (SubLevelParticleOcclusion.allowsOverlapDeparture(List.of(hull.move(start).inflate(0.25)),
                                fixed, delta.normalize(), delta.length())) continue;
                        return distance;
                    }
                    Optional<Vec3> hit = expanded.clip(start, end);
                    // The hit distance is counted from the route's start, not from this leg's
                    // start.
                    if (hit.isPresent()) res = Math.min(res, distance + start.distanceTo(hit.get()));
                }
            // The full leg length is added even when it was shortened, so the loop ends once the
            // budget is spent.
            distance += length;
        }
        return res;
    }

    /** Distance a hull can travel in a straight direction before hitting an obstacle, up to range. */
    public static double clearance(Vec3 position, Vec3 direction, double range, List<AABB> relativeHull,
                                   java.util.Collection<Obstacle> obstacles) {
        // The straight form is not clamped, and its boxes get no 0.25 padding.
        Vec3 end = position.add(direction.normalize().scale(range));
        double res = range;
        for (Obstacle obstacle : obstacles) for (AABB fixed : obstacle.bounds()) for (AABB hull : relativeHull) {
            AABB expanded = new AABB(fixed.minX - hull.maxX, fixed.minY - hull.maxY, fixed.minZ - hull.maxZ,
                    fixed.maxX - hull.minX, fixed.maxY - hull.minY, fixed.maxZ - hull.minZ);
            // Boxes that already contain the start are ignored here, unlike the route form, which
            // returns the distance walked on them.
            if (expanded.contains(position)) continue;
            Optional<Vec3> hit = expanded.clip(position, end);
            if (hit.isPresent()) res = Math.min(res, position.distanceTo(hit.get()));
        }
        return res;
    }

    /** Current position plus only the route that has not been completed yet. */
    public static List<Vec3> remainingRoute(List<Vec3> controls, Vec3 position, double captureRadius) {
        WaypointSpline spline = WaypointSpline.of(controls);
        WaypointSpline.Projection projection = spline.project(position);
        // If the ship is not within captureRadius of the spline, the full controls come back
        // unchanged.
        if (!projection.found() || projection.distance() > captureRadius) return controls;
        List<Vec3> res = new ArrayList<>();
        res.add(projection.position());
        // Keeps the waypoints after the projected segment. Example: controls P0..P3 projected onto
        // segment 1 give [projection, P2, P3]. The min guards an index past the end.
        res.addAll(controls.subList(Math.min(controls.size(), projection.segmentIndex() + 1), controls.size()));
        return WaypointSpline.of(res).waypoints();
    }

    /**
     * A flat 10,000 for routes off the primary lane, which is less than one traffic conflict, so a
     * detour never outweighs a conflict. There is no cost when the network or the controls are
     * empty.
     */
    public static double detourCost(SplinePathNetwork network, List<Vec3> controls) {
        if (network.isEmpty() || controls.isEmpty()) return 0.0;
        return network.followsPrimaryLane(controls) ? 0.0 : 10_000.0;
    }

    /**
     * Only static methods are used, so construction is blocked.
     */
    private DockTrafficGeometry() {}
}
