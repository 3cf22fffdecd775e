/*
 * Tests docking routes against fixed obstacle boxes and against the routes of other moving
 * occupants, scores and ranks candidate routes with these tests, and measures how far a hull can
 * travel before it hits something. Obstacle, Movement and Traffic are immutable snapshots that
 * each caller passes in, and no state is kept between calls. The refreshApproach and assess
 * families ask a DockingApproachPath for candidate routes, drop the blocked ones with blocker,
 * rank the rest with selectRoute, and return either a spline traversal or an Assessment. Hull
 * boxes are placed relative to a route point, and each obstacle box is grown by the hull so that
 * route segments can be tested as plain lines.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.geometry.BoxSegmentIntersection;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;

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

/**
 * Shared geometry for docking routes, obstacles and traffic.
 */
public final class DockTrafficGeometry {
    /**
     * Largest of the three cost tiers: occupancyCost adds this for a blocked route, trafficCost
     * adds 1e6 per conflict and detourCost adds 1e4. A blocked route therefore ranks behind any
     * clear one unless about a thousand traffic conflicts pile up.
     */
    public static final double BLOCKED_COST = 1.0e9;

    private DockTrafficGeometry() {
    }

    /** Fixed bounds held by one owner. */
    public record Obstacle(UUID owner, List<AABB> bounds) {
        public Obstacle {
            // The bounds are copied into an unmodifiable list, so changes the caller makes to its
            // own list later cannot alter a Traffic snapshot already built.
            bounds = List.copyOf(bounds);
        }
    }

    /** A moving occupant with its route, hull and speed. */
    public record Movement(UUID owner, List<Vec3> controls, List<AABB> hull, double speed) {
        /**
         * Overload for callers that have no speed; it uses 1.0, so dockingBlocker's look-ahead in
         * distance equals the horizon in seconds.
         */
        public Movement(UUID owner, List<Vec3> controls, List<AABB> hull) {
            this(owner, controls, hull, 1.0);
        }

        public Movement {
            controls = List.copyOf(controls);
            hull = List.copyOf(hull);
            // A NaN, infinite or negative speed becomes 0, so routePrefix then keeps only the
            // movement's first point. For example, -3 gives 0.
            speed = Double.isFinite(speed) ? Math.max(0.0, speed) : 0.0;
        }
    }

    /** Immutable traffic state. */
    public record Traffic(List<Obstacle> berths, List<Movement> movements) {
        /**
         * Shared empty snapshot that the traffic-free overloads use. With it, trafficCost always
         * returns 0.
         */
        public static final Traffic EMPTY = new Traffic(List.of(), List.of());

        public Traffic {
            berths = List.copyOf(berths);
            movements = List.copyOf(movements);
        }
    }

    /** Adds a fixed weight for every berth or movement the route conflicts with. */
    public static double trafficCost(List<Vec3> controls, List<AABB> hull, Traffic traffic) {
        // Counts whole conflicts and ignores how deep each one is. For example, two berths hit
        // plus one crossing movement gives 3e6. refreshApproach treats exactly 0.0 as free of
        // traffic.
        double cost = 0.0;
        for (Obstacle berth : traffic.berths()) {
            // Each berth is wrapped as a one-element collection so that a hit can be charged to
            // that berth alone. Otherwise blocker would stop at the first berth it hits.
            if (blocker(controls, hull, List.of(berth)) != null) {
                cost += 1.0e6;
            }
        }
        for (Movement movement : traffic.movements()) {
            // The movement's entire route is compared here. Only dockingBlocker cuts it down to a
            // time horizon.
            if (routesConflict(controls, hull, movement.controls(), movement.hull())) {
                cost += 1.0e6;
            }
        }
        return cost;
    }

    /** Choose the lowest traffic cost candidate, then by priority, length and endpoint. */
    public static Optional<SplinePathNetwork.Route> selectRoute(List<SplinePathNetwork.Route> routes,
            Vec3 position, List<AABB> hull, Traffic traffic) {
        // Returns empty for an empty list. The ranking is: lowest traffic cost first, then the
        // lowest priority number, then length plus the straight distance from the position to the
        // endpoint (the distance is skipped when position is null), and finally endpointId as the
        // last tie-break. Traffic cost is worked out afresh for each comparison.
        return routes.stream()
                .min(Comparator
                        .comparingDouble((SplinePathNetwork.Route route) ->
                                trafficCost(route.controls(), hull, traffic))
                        .thenComparingInt(SplinePathNetwork.Route::priority)
                        .thenComparingDouble(route ->
                                route.length() + (position == null ? 0.0 : position.distanceTo(route.endpoint())))
                        .thenComparing(SplinePathNetwork.Route::endpointId));
    }

    /** Selected route, exit distance and the blocking owner, if any. */
    public record Assessment(List<Vec3> controls, double exitDistance, UUID blocker) {
        public Assessment {
            controls = List.copyOf(controls);
        }

        /**
         * Needs a non-empty route and a real exit distance. assess reports Double.MAX_VALUE when
         * it finds no exit and docking clearance is required.
         */
        public boolean reachable() {
            return !controls.isEmpty() && exitDistance < Double.MAX_VALUE;
        }
    }

    /**
     * Returns the owner blocking the leg, either a fixed obstacle or a movement
     * whose route prefix within the given time horizon conflicts with it.
     */
    public static UUID dockingBlocker(List<Vec3> leg, List<AABB> hull,
                                      Collection<Obstacle> obstacles, Traffic traffic,
                                      double seconds) {
        // Fixed obstacles are checked first, so when both kinds block, a fixed obstacle's owner is
        // reported ahead of any moving one.
        UUID blocked = blocker(leg, hull, obstacles);
        if (blocked != null) {
            return blocked;
        }
        // The horizon is clamped to be finite and non-negative. Each movement is then cut to speed
        // × horizon. For example, speed 4 and 2.5 s keep the first 10 units of its route.
        double horizon = Double.isFinite(seconds) ? Math.max(0.0, seconds) : 0.0;
        for (Movement movement : traffic.movements()) {
            // When the horizon is zero the prefix is a single point. routesConflict still tests
            // that point as a degenerate segment, so an occupant sitting on the leg is still
            // reported.
            if (routesConflict(leg, hull,
                    routePrefix(movement.controls(), movement.speed() * horizon),
                    movement.hull())) {
                return movement.owner();
            }
        }
        return null;
    }

    /**
     * Lane position for a ship. {@code progress} is measured along the lane in
     * the direction of travel.
     */
    public record LaneCursor(UUID pathId, boolean reversed, double progress) {}

    /**
     * Select and locate the closest network spline, rejecting lanes whose
     * direction is materially perpendicular to the ship's current travel.
     */
    public static Optional<LaneCursor> laneCursor(SplinePathNetwork network, SplineRouteTraversal route) {
        if (network == null || route == null || network.isEmpty()) {
            return Optional.empty();
        }
        // The ship's current point is taken from the retained traversal's segment and fraction,
        // and it is compared against every lane in the network.
        Vec3 cursor = route.spline().segments().get(route.segment()).pointAtFraction(route.fraction());
        Vec3 direction = route.forward(0.0).normalize();
        LaneCursor selected = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (SplinePathNetwork.Path path : network.paths()) {
            WaypointSpline spline = network.spline(path.id());
            WaypointSpline.Projection projection = spline.project(cursor);
            // Lanes whose projection is more than 1.0 away are ignored, so the ship must already
            // be on or very near a lane.
            if (!projection.found() || projection.distance() > 1.0) {
                continue;
            }
            double alignment = direction.dot(projection.tangent().normalize());
            // An absolute dot product of at least 0.5 accepts lanes within 60° of the travel
            // direction, either way along the lane. The strict comparison means that of two
            // equally near lanes, the first one found is kept.
            if (Math.abs(alignment) < 0.5 || projection.distance() >= nearest) {
                continue;
            }
            // When the lane runs against the travel direction, progress is measured from the far
            // end. For example, a lane of length 40 with the point at 15 along it gives progress
            // 25.
            boolean reversed = alignment < 0.0;
            selected = new LaneCursor(path.id(), reversed,
                    reversed ? spline.length() - projection.distanceAlongRoute() : projection.distanceAlongRoute());
            nearest = projection.distance();
        }
        return Optional.ofNullable(selected);
    }

    /** World-space swept bounds of the hull along each route segment, inflated by the margin. */
    public static List<AABB> sweptBounds(List<Vec3> route, List<AABB> hull, double margin) {
        // Builds one box for each route point and hull box. Each box covers that hull box at the
        // point and at the next point, so the last point adds the hull box at that point alone.
        // For example, 3 points and 2 hull boxes give 6 boxes.
        List<AABB> res = new ArrayList<>();
        for (int idx = 0; idx < route.size(); idx++) {
            for (AABB box : hull) {
                // A negative margin is treated as zero, so the boxes are never shrunk below the
                // swept hull.
                res.add(box.move(route.get(idx))
                        .minmax(box.move(route.get(Math.min(idx + 1, route.size() - 1))))
                        .inflate(Math.max(0.0, margin)));
            }
        }
        return List.copyOf(res);
    }

    /** Prefix by traversed geometric distance; the final endpoint is never over-advanced. */
    public static List<Vec3> routePrefix(List<Vec3> route, double distance) {
        // The empty input list itself is returned, without a copy.
        if (route.isEmpty()) {
            return route;
        }
        List<Vec3> res = new ArrayList<>();
        res.add(route.getFirst());
        // The first point is always kept. Zero or negative distance therefore gives just the
        // start, which dockingBlocker uses as the occupant's current position.
        for (int idx = 1; idx < route.size() && distance > 0.0; idx++) {
            Vec3 prev = route.get(idx - 1);
            Vec3 next = route.get(idx);
            double length = prev.distanceTo(next);
            // When the remaining distance ends inside this segment, the point there is
            // interpolated and the walk stops. For example, a route (0,0,0)→(10,0,0)→(10,0,10)
            // with distance 15 gives …, (10,0,0), (10,0,5). A distance past the end returns every
            // point, with nothing extrapolated beyond the last one.
            if (length > distance) {
                res.add(prev.lerp(next, distance / length));
                break;
            }
            res.add(next);
            distance -= length;
        }
        return List.copyOf(res);
    }

    /** Refresh without traffic, docking at the tip. */
    public static SplineRouteTraversal refreshApproach(DockingApproachPath approach, Vec3 tip,
            Vec3 facing, Vec3 up, SplineRouteTraversal retained, Vec3 position, List<AABB> hull,
            Collection<Obstacle> obstacles) {
        // Uses empty traffic, so routes are judged only on fixed obstacles and detours.
        return refreshApproach(approach, tip, facing, up, retained, position, hull, obstacles, Traffic.EMPTY);
    }

    public static SplineRouteTraversal refreshApproach(DockingApproachPath approach, Vec3 tip,
                                                       Vec3 facing, Vec3 up,
                                                       SplineRouteTraversal retained, Vec3 position,
                                                       List<AABB> hull, Collection<Obstacle> obstacles,
                                                       Traffic traffic) {
        // The docking position defaults to the tip, so the final hop check runs from the spline's
        // last waypoint to the tip.
        return refreshApproach(approach, tip, facing, up, retained, position, hull, obstacles, traffic, tip);
    }

    /** Revalidate the retained spline tail and re-select a continuation when it is blocked or congested. */
    public static SplineRouteTraversal refreshApproach(DockingApproachPath approach, Vec3 tip,
                                                       Vec3 facing, Vec3 up,
                                                       SplineRouteTraversal retained, Vec3 position,
                                                       List<AABB> hull, Collection<Obstacle> obstacles,
                                                       Traffic traffic, Vec3 dockingPosition) {
        // Once captured, only the part of the route ahead of the position is judged. Before
        // capture the whole retained spline is judged.
        List<Vec3> remaining = retained.captured()
                ? retained.remainingControls(position) : retained.spline().waypoints();
        // Fast path: a captured route is kept without building the network, provided that its tail
        // is clear, the hop from its last waypoint to the docking position is clear, and it has no
        // traffic conflicts at all.
        if (retained.captured() && blocker(remaining, hull, obstacles) == null
                && blocker(List.of(retained.spline().waypoints().getLast(), dockingPosition), hull, obstacles) == null
                && trafficCost(remaining, hull, traffic) == 0.0) {
            return retained;
        }
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Route> available = new ArrayList<>();
        Map<SplinePathNetwork.Route, SplineRouteTraversal> continuations = new HashMap<>();
        // The false flag asks for approach routes, unlike the exit routes that assess requests
        // with true. The cost callback gives the same three tiers that this class uses everywhere.
        for (SplinePathNetwork.Route candidate : approach.routes(tip, facing, up, false,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls))) {
            // Each candidate must join onto the current traversal, with 0.25 passed as the joining
            // parameter. Candidates that withContinuation cannot join are dropped.
            Optional<SplineRouteTraversal> next = retained
                    .withContinuation(WaypointSpline.of(candidate.controls()), 0.25);
            if (next.isEmpty()) continue;
            // A captured continuation is judged from the position onward, so route parts the ship
            // has already passed cannot block it.
            List<Vec3> controls = next.get().captured()
                    ? next.get().remainingControls(position) : candidate.controls();
            // A candidate is dropped when its path is blocked or when the hop from its last
            // control to the docking position is blocked.
            if (blocker(controls, hull, obstacles) != null
                    || blocker(List.of(candidate.controls().getLast(), dockingPosition), hull, obstacles) != null) continue;
            // The candidate is rebuilt around the controls actually judged, with its length
            // recomputed from them. The map lets the winner found by selectRoute be traced back to
            // its traversal.
            SplinePathNetwork.Route route = new SplinePathNetwork.Route(candidate.endpointId(),
                    candidate.endpoint(), controls, WaypointSpline.of(controls).length(), candidate.priority());
            available.add(route);
            continuations.put(route, next.get());
        }
        Optional<SplinePathNetwork.Route> selected = selectRoute(available, position, hull, traffic);
        // Keeps the retained route when nothing is available. It also keeps it when the route is
        // captured, the best replacement has no lower traffic cost and both the tail and the final
        // hop are clear. For example, when both cost 1e6 the ship does not switch routes.
        if (selected.isEmpty() || (retained.captured()
                && trafficCost(selected.get().controls(), hull, traffic) >= trafficCost(remaining, hull, traffic)
                && blocker(remaining, hull, obstacles) == null
                && blocker(List.of(retained.spline().waypoints().getLast(), dockingPosition),
                        hull, obstacles) == null)) {
            return retained;
        }
        // Reached only when the retained route is blocked, not captured, or strictly worse in
        // traffic than the best continuation.
        return continuations.get(selected.get());
    }

    /**
     * Evaluate spline occupancy of the approach routes and exits against the
     * given obstacles.
     */
    public static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles) {
        // Passing a null forward direction means every candidate is judged from its start, with no
        // alignment filter.
        return assess(approach, tip, facing, up, position, hull, obstacles, null);
    }

    /**
     * When {@code continuingForward} is given, only routes near the position and
     * aligned with that direction are considered, from the position onward.
     */
    public static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles, Vec3 continuingForward) {
        return assess(approach, tip, facing, up, position, hull, obstacles, continuingForward, false);
    }

    /**
     * When {@code waitForTraffic} is set and no route is clear, a blocked route
     * is still selected so its blocker is reported.
     */
    public static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
            Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles, Vec3 continuingForward,
            boolean waitForTraffic) {
        return assess(approach, tip, facing, up, position, hull, obstacles,
                continuingForward, waitForTraffic, Traffic.EMPTY);
    }

    public static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
                                    Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles,
                                    Vec3 continuingForward, boolean waitForTraffic,
                                    Traffic traffic) {
        return assess(approach, tip, facing, up, position, hull, obstacles,
                continuingForward, waitForTraffic, traffic, tip);
    }

    /** Assess the spline tail, including the final leg to the docking position. */
    public static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
                                    Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles,
                                    Vec3 continuingForward, boolean waitForTraffic,
                                    Traffic traffic, Vec3 dockingPosition) {
        return assess(approach, tip, facing, up, position, hull, obstacles,
                continuingForward, waitForTraffic, traffic, dockingPosition, true);
    }

    /** Assess lanes without requiring clearance to the docking position. */
    public static Assessment assessLane(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
                                        Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles,
                                        Traffic traffic) {
        // Lane mode: no forward filter, no waiting fallback and no final-hop check. Without an
        // exit it reports approach.distance() in place of an unreachable marker.
        return assess(approach, tip, facing, up, position, hull, obstacles,
                null, false, traffic, tip, false);
    }

    /**
     * Every public assess overload ends here. It ranks approach candidates and exit routes
     * separately and joins them into a single Assessment.
     */
    private static Assessment assess(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up,
                                     Vec3 position, List<AABB> hull, Collection<Obstacle> obstacles,
                                     Vec3 continuingForward, boolean waitForTraffic,
                                     Traffic traffic, Vec3 dockingPosition,
                                     boolean requireDockingClearance) {
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Route> candidates = approach.routes(tip, facing, up, false,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls));
        List<SplinePathNetwork.Route> available = new ArrayList<>();
        List<SplinePathNetwork.Route> waiting = new ArrayList<>();
        for (SplinePathNetwork.Route candidate : candidates) {
            // With a forward direction, a candidate counts only when the position projects within
            // 2.0 of it and the candidate's tangent there is within 60° of forward. Unlike
            // laneCursor, a lane pointing the opposite way is rejected.
            if (continuingForward != null) {
                WaypointSpline.Projection projection = WaypointSpline.of(candidate.controls()).project(position);
                if (!projection.found() || projection.distance() > 2.0
                        || projection.tangent().normalize().dot(continuingForward.normalize()) < 0.5) {
                    continue;
                }
            }
            // Candidates that pass the forward filter are trimmed to what lies ahead of the
            // position, using the same 2.0 capture radius.
            List<Vec3> remaining = continuingForward == null
                    ? candidate.controls() : remainingRoute(candidate.controls(), position, 2.0);
            UUID blocked = blocker(remaining, hull, obstacles);
            if (blocked == null && requireDockingClearance) {
                // The final hop is measured from the candidate's own last control, whether or not
                // the route was trimmed.
                blocked = blocker(List.of(candidate.controls().getLast(), dockingPosition), hull, obstacles);
            }
            // The endpoint slot holds the first remaining point, so selectRoute's distance
            // tie-break measures from the position to where this route resumes. The untrimmed
            // candidate length is kept.
            SplinePathNetwork.Route route = new SplinePathNetwork.Route(candidate.endpointId(), remaining.getFirst(),
                    remaining, candidate.length(), candidate.priority());
            // Every candidate goes into waiting, but only unblocked ones go into available, so
            // waiting can stand in for available when traffic forces the ship to hold.
            waiting.add(route);
            if (blocked == null) {
                available.add(route);
            }
        }
        Optional<SplinePathNetwork.Route> selected = selectRoute(available, position, hull, traffic);
        // Only with waitForTraffic does a blocked route become the chosen controls. Otherwise the
        // controls stay empty and the Assessment is unreachable.
        if (selected.isEmpty() && waitForTraffic) {
            selected = selectRoute(waiting, position, hull, traffic);
        }
        List<SplinePathNetwork.Route> exits = approach.routes(tip, facing, up, true,
                controls -> occupancyCost(controls, hull, obstacles)
                        + trafficCost(controls, hull, traffic)
                        + detourCost(network, controls));
        List<SplinePathNetwork.Route> clearExits = exits.stream()
                .filter(candidate -> blocker(candidate.controls(), hull, obstacles) == null).toList();
        // Clear exits are preferred. If none is clear, all exits are ranked so that an exit
        // distance can still be reported. A null position drops the endpoint-distance tie-break.
        Optional<SplinePathNetwork.Route> exit = selectRoute(clearExits.isEmpty() ? exits : clearExits, null, hull, traffic);
        List<Vec3> controls = selected.map(SplinePathNetwork.Route::controls).orElse(List.of());
        UUID blocker = blocker(controls, hull, obstacles);
        // Even with no route chosen, the blocker of the best waiting route is reported, so callers
        // can tell who is in the way.
        if (controls.isEmpty()) {
            Optional<SplinePathNetwork.Route> blockedRoute = selectRoute(waiting, position, hull, traffic);
            if (blockedRoute.isPresent()) {
                blocker = blocker(blockedRoute.get().controls(), hull, obstacles);
            }
        }
        // The final hop is checked only when the path itself is clear, so the path's own blocker
        // takes priority.
        if (blocker == null && requireDockingClearance && !controls.isEmpty()) {
            blocker = blocker(List.of(controls.getLast(), dockingPosition), hull, obstacles);
        }
        // Without an exit, requiring docking clearance reports Double.MAX_VALUE, which makes
        // reachable() false.
        return new Assessment(controls,
                exit.map(SplinePathNetwork.Route::length)
                        .orElse(requireDockingClearance ? Double.MAX_VALUE : approach.distance()),
                blocker);
    }

    /** Return the owner of the first fixed bound hit by the swept hull, if any. */
    public static UUID blocker(List<Vec3> route, List<AABB> relativeHull, Collection<Obstacle> obstacles) {
        // An empty route or an empty hull never blocks.
        if (route.isEmpty() || relativeHull.isEmpty()) {
            return null;
        }
        for (Obstacle obstacle : obstacles) {
            for (int box = 0; box < obstacle.bounds().size(); box++) {
                for (int part = 0; part < relativeHull.size(); part++) {
                    AABB fixed = obstacle.bounds().get(box);
                    AABB hull = relativeHull.get(part);
                    // Each fixed box is grown by the hull's extents plus a 0.25 pad, so the hull
                    // overlaps the padded box exactly when its reference point lies inside the
                    // grown box. For example, a fixed x range of [10,12] with a hull x range of
                    // [-1,1] gives [8.75,13.25].
                    double minX = fixed.minX - hull.maxX - 0.25;
                    double minY = fixed.minY - hull.maxY - 0.25;
                    double minZ = fixed.minZ - hull.maxZ - 0.25;
                    double maxX = fixed.maxX - hull.minX + 0.25;
                    double maxY = fixed.maxY - hull.minY + 0.25;
                    double maxZ = fixed.maxZ - hull.minZ + 0.25;
                    // The first pass tests the first point against itself, so a single-point route
                    // still checks that point. The owner returned is the first hit in the obstacle
                    // collection's order, not the nearest hit along the route.
                    Vec3 prev = route.getFirst();
                    for (int idx = 0; idx < route.size(); idx++) {
                        Vec3 next = route.get(idx);
                        if (BoxSegmentIntersection.intersects(
                                minX, minY, minZ, maxX, maxY, maxZ, prev, next)) {
                            return obstacle.owner();
                        }
                        prev = next;
                    }
                }
            }
        }
        return null;
    }

    /** Occupancy-only spline cost. */
    public static double occupancyCost(List<Vec3> route, List<AABB> hull, Collection<Obstacle> obstacles) {
        // Yes-or-no cost with no count of how many obstacles are hit. Any block adds the full
        // BLOCKED_COST.
        return blocker(route, hull, obstacles) == null ? 0.0 : BLOCKED_COST;
    }

    /**
     * Whether two equal-time sweeps can overlap at the same route fractions.
     */
    public static boolean routesConflict(List<Vec3> first, List<AABB> firstHull,
                                         List<Vec3> second, List<AABB> secondHull) {
        // An empty route or hull on either side can never conflict.
        if (first.isEmpty() || second.isEmpty() || firstHull.isEmpty() || secondHull.isEmpty()) {
            return false;
        }
        AABB aBounds = sweptBounds(first, firstHull);
        AABB bBounds = sweptBounds(second, secondHull);
        // Broad phase: the overall swept boxes of both routes must come within 0.25 of each other
        // on every axis before the per-segment tests run.
        if (aBounds.maxX + 0.25 < bBounds.minX || bBounds.maxX + 0.25 < aBounds.minX
                || aBounds.maxY + 0.25 < bBounds.minY || bBounds.maxY + 0.25 < aBounds.minY
                || aBounds.maxZ + 0.25 < bBounds.minZ || bBounds.maxZ + 0.25 < aBounds.minZ) {
            return false;
        }
        for (AABB a : firstHull) {
            for (AABB b : secondHull) {
                // Offsets of b's route point from a's for which the two hull boxes come within
                // 0.25 of each other.
                AABB expanded = new AABB(
                        b.minX - a.maxX, b.minY - a.maxY, b.minZ - a.maxZ,
                        b.maxX - a.minX, b.maxY - a.minY, b.maxZ - a.minZ).inflate(0.25);
                // Using max(1, size − 1) gives a one-point route a single zero-length segment.
                // Every segment of one route is then paired with every segment of the other, and
                // the fractions along the two are independent. A hit therefore means the swept
                // paths overlap in space at some pair of positions.
                for (int idx = 0; idx < Math.max(1, first.size() - 1); idx++) {
                    Vec3 start = first.get(idx);
                    Vec3 end = first.get(Math.min(idx + 1, first.size() - 1));
                    for (int other = 0; other < Math.max(1, second.size() - 1); other++) {
                        if (segmentsConflict(start, end, second.get(other),
                                second.get(Math.min(other + 1, second.size() - 1)), expanded)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Box around all control points, grown by the union of the hull boxes. Callers make sure
     * neither list is empty, so no infinities leak out.
     */
    private static AABB sweptBounds(List<Vec3> controls, List<AABB> hull) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (Vec3 point : controls) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        double hullMinX = Double.POSITIVE_INFINITY;
        double hullMinY = hullMinX;
        double hullMinZ = hullMinX;
        double hullMaxX = Double.NEGATIVE_INFINITY;
        double hullMaxY = hullMaxX;
        double hullMaxZ = hullMaxX;
        for (AABB part : hull) {
            hullMinX = Math.min(hullMinX, part.minX);
            hullMinY = Math.min(hullMinY, part.minY);
            hullMinZ = Math.min(hullMinZ, part.minZ);
            hullMaxX = Math.max(hullMaxX, part.maxX);
            hullMaxY = Math.max(hullMaxY, part.maxY);
            hullMaxZ = Math.max(hullMaxZ, part.maxZ);
        }
        return new AABB(minX + hullMinX, minY + hullMinY, minZ + hullMinZ,
                maxX + hullMaxX, maxY + hullMaxY, maxZ + hullMaxZ);
    }

    /**
     * Earliest equal-time crossing between two vehicle sweeps. The lexicographic
     * result selects the first argument's fraction before the second's.
     */
    public static Optional<SweepIntersection> sweptIntersection(Vec3 start, Vec3 end, List<AABB> hull,
                                                                Vec3 otherStart, Vec3 otherEnd,
                                                                List<AABB> otherHull, double margin) {
        SweepIntersection selected = null;
        // A NaN, infinite or negative margin is treated as no padding.
        double padding = Double.isFinite(margin) ? Math.max(0.0, margin) : 0.0;
        for (AABB a : hull) {
            for (AABB b : otherHull) {
                AABB expanded = new AABB(
                        b.minX - a.maxX, b.minY - a.maxY, b.minZ - a.maxZ,
                        b.maxX - a.minX, b.maxY - a.minY, b.maxZ - a.minZ).inflate(padding);
                for (RouteFraction point : segmentFractions(start, end, otherStart, otherEnd, expanded)) {
                    // The feasible fractions form a convex polygon, so its earliest first fraction
                    // lies at a vertex and testing vertices is enough. First fractions within 1e-9
                    // of each other count as equal, and the smaller second fraction then wins.
                    if (selected == null
                            || point.first() < selected.firstFraction() - 1.0e-9
                            || Math.abs(point.first() - selected.firstFraction()) <= 1.0e-9
                            && point.second() < selected.secondFraction()) {
                        selected = new SweepIntersection(point.first(), point.second(),
                                start.lerp(end, point.first()), otherStart.lerp(otherEnd, point.second()));
                    }
                }
            }
        }
        return Optional.ofNullable(selected);
    }

    public record SweepIntersection(double firstFraction, double secondFraction,
                                    Vec3 firstPosition, Vec3 secondPosition) {}

    private static boolean segmentsConflict(Vec3 start, Vec3 end, Vec3 otherStart, Vec3 otherEnd,
                                            AABB bounds) {
        return !segmentFractions(start, end, otherStart, otherEnd, bounds).isEmpty();
    }

    private static List<RouteFraction> segmentFractions(Vec3 start, Vec3 end, Vec3 otherStart,
                                                        Vec3 otherEnd, AABB bounds) {
        // Quick reject on each axis: if even the widest range of start-point minus other-point
        // cannot reach the bounds, no pair of fractions can.
        if (Math.min(start.x, end.x) - Math.max(otherStart.x, otherEnd.x) > bounds.maxX
                || Math.max(start.x, end.x) - Math.min(otherStart.x, otherEnd.x) < bounds.minX
                || Math.min(start.y, end.y) - Math.max(otherStart.y, otherEnd.y) > bounds.maxY
                || Math.max(start.y, end.y) - Math.min(otherStart.y, otherEnd.y) < bounds.minY
                || Math.min(start.z, end.z) - Math.max(otherStart.z, otherEnd.z) > bounds.maxZ
                || Math.max(start.z, end.z) - Math.min(otherStart.z, otherEnd.z) < bounds.minZ) {
            return List.of();
        }
        // The offset at fractions (s, t) is origin + s·first − t·second. Requiring it to lie
        // inside the bounds on every axis gives six linear half-planes in (s, t).
        Vec3 origin = start.subtract(otherStart);
        Vec3 first = end.subtract(start);
        Vec3 second = otherEnd.subtract(otherStart);
        List<RouteFraction> polygon = List.of(new RouteFraction(0.0, 0.0), new RouteFraction(1.0, 0.0),
                new RouteFraction(1.0, 1.0), new RouteFraction(0.0, 1.0));
        double[] base = {origin.x, origin.y, origin.z};
        double[] a = {first.x, first.y, first.z};
        double[] b = {second.x, second.y, second.z};
        double[] min = {bounds.minX, bounds.minY, bounds.minZ};
        double[] max = {bounds.maxX, bounds.maxY, bounds.maxZ};
        // Starting from the unit square of fractions, each axis clips by the upper bound (a·s −
        // b·t ≤ max − base) and then the lower bound. For example, a segment (0,0,0)→(10,0,0)
        // against a point fixed at (5,0,0) with bounds of ±1 leaves s in [0.4, 0.6] for every t.
        for (int axis = 0; axis < 3 && !polygon.isEmpty(); axis++) {
            polygon = clipFractions(polygon, a[axis], -b[axis], max[axis] - base[axis]);
            polygon = clipFractions(polygon, -a[axis], b[axis], base[axis] - min[axis]);
        }
        return polygon;
    }

    /**
     * Keeps the part of a convex polygon where first·s + second·t ≤ boundary. The walk starts from
     * the last vertex so that the closing edge is also tested.
     */
    private static List<RouteFraction> clipFractions(List<RouteFraction> polygon, double first,
                                                     double second, double boundary) {
        if (polygon.isEmpty()) return polygon;
        List<RouteFraction> res = new ArrayList<>();
        RouteFraction prev = polygon.getLast();
        double previous = first * prev.first() + second * prev.second() - boundary;
        for (RouteFraction point : polygon) {
            double val = first * point.first() + second * point.second() - boundary;
            // A crossing is added only when consecutive vertices lie on different sides. Because
            // the sides differ, previous − val is never zero.
            if ((val <= 1.0e-9) != (previous <= 1.0e-9)) {
                double fraction = previous / (previous - val);
                res.add(new RouteFraction(prev.first() + (point.first() - prev.first()) * fraction,
                        prev.second() + (point.second() - prev.second()) * fraction));
            }
            // The 1e-9 tolerance keeps vertices that lie on the boundary, so boxes that only touch
            // still count as a conflict.
            if (val <= 1.0e-9) res.add(point);
            prev = point;
            previous = val;
        }
        return res;
    }

    private record RouteFraction(double first, double second) {}

    /** Clear distance to the first obstacle along route polyline without assuming points are uniform. */
    public static double clearance(List<Vec3> route, double range, List<AABB> relativeHull,
                                   Collection<Obstacle> obstacles) {
        // The range is clamped to be finite and non-negative, and any hit lowers it. The loop
        // stops once the distance walked reaches the nearest hit found so far.
        double res = Double.isFinite(range) ? Math.max(0.0, range) : 0.0;
        double distance = 0.0;
        for (int idx = 0; idx < route.size() && distance < res; idx++) {
            Vec3 start = route.get(idx);
            Vec3 end = route.get(Math.min(idx + 1, route.size() - 1));
            double length = start.distanceTo(end);
            // Zero-length segments are skipped, which also skips the final self-paired point. A
            // route of a single point is still tested against containment.
            if (length <= 1.0e-9 && route.size() > 1) {
                continue;
            }
            // A segment that runs past the remaining range is cut short, so hits beyond the range
            // are never counted.
            if (length > res - distance) {
                end = start.lerp(end, (res - distance) / length);
            }
            for (Obstacle obstacle : obstacles) {
                for (AABB fixed : obstacle.bounds()) {
                    for (AABB hull : relativeHull) {
                        AABB expanded = new AABB(
                                fixed.minX - hull.maxX, fixed.minY - hull.maxY, fixed.minZ - hull.maxZ,
                                fixed.maxX - hull.minX, fixed.maxY - hull.minY, fixed.maxZ - hull.minZ)
                                .inflate(0.25);
                        // If the hull already overlaps a box at this segment's start,
                        // SubLevelParticleOcclusion decides whether moving along the segment
                        // counts as departing. If it does, that box is ignored; otherwise the
                        // clearance ends at the distance walked so far.
                        if (expanded.contains(start)) {
                            Vec3 delta = end.subtract(start);
                            if (SubLevelParticleOcclusion
                                    .allowsOverlapDeparture(List.of(hull.move(start).inflate(0.25)),
                                            fixed, delta.normalize(), delta.length())) {
                                continue;
                            }
                            return distance;
                        }
                        // The first point where the segment enters the grown box limits the
                        // clearance, measured as the distance walked plus the distance from the
                        // segment start.
                        Optional<Vec3> hit = expanded.clip(start, end);
                        if (hit.isPresent()) {
                            res = Math.min(res, distance + start.distanceTo(hit.get()));
                        }
                    }
                }
            }
            distance += length;
        }
        return res;
    }

    /** Clear distance along a ray from the position, ignoring bounds that already contain it. */
    public static double clearance(Vec3 position, Vec3 direction, double range, List<AABB> relativeHull,
                                   Collection<Obstacle> obstacles) {
        // Unlike the route form, there is no 0.25 pad, the range is not clamped and the direction
        // is normalized. A zero direction gives a zero-length ray.
        Vec3 end = position.add(direction.normalize().scale(range));
        double res = range;
        for (Obstacle obstacle : obstacles) {
            for (AABB fixed : obstacle.bounds()) {
                for (AABB hull : relativeHull) {
                    AABB expanded = new AABB(
                            fixed.minX - hull.maxX, fixed.minY - hull.maxY, fixed.minZ - hull.maxZ,
                            fixed.maxX - hull.minX, fixed.maxY - hull.minY, fixed.maxZ - hull.minZ);
                    // Boxes that already contain the position are skipped, so a hull starting
                    // inside an obstacle can still report a clear distance.
                    if (expanded.contains(position)) {
                        continue;
                    }
                    Optional<Vec3> hit = expanded.clip(position, end);
                    if (hit.isPresent()) {
                        res = Math.min(res, position.distanceTo(hit.get()));
                    }
                }
            }
        }
        return res;
    }

    /** Remove waypoints already behind the ship when it is within the capture radius. */
    public static List<Vec3> remainingRoute(List<Vec3> controls, Vec3 position, double captureRadius) {
        // The controls are projected onto their own spline, which is the same projection assess
        // uses in its forward filter.
        WaypointSpline spline = WaypointSpline.of(controls);
        WaypointSpline.Projection projection = spline.project(position);
        // A position that is not found on the spline, or lies beyond the capture radius, leaves
        // the controls unchanged.
        if (!projection.found() || projection.distance() > captureRadius) {
            return controls;
        }
        List<Vec3> res = new ArrayList<>();
        // The route is rebuilt from the projected point and the controls after the projected
        // segment. For example, controls A, B, C, D projected onto segment 1 (B→C) give P, C, D.
        // The min guards against an index past the end.
        res.add(projection.position());
        res.addAll(controls.subList(
                Math.min(controls.size(), projection.segmentIndex() + 1), controls.size()));
        return WaypointSpline.of(res).waypoints();
    }

    /** Fixed penalty for routes that do not follow a primary lane of the network. */
    public static double detourCost(SplinePathNetwork network, List<Vec3> controls) {
        // Returns 0 when there is no network or no route to compare. Otherwise the 1e4 penalty
        // ranks off-lane routes behind on-lane ones, but a single traffic conflict still outweighs
        // it.
        if (network.isEmpty() || controls.isEmpty()) return 0.0;
        return network.followsPrimaryLane(controls) ? 0.0 : 10_000.0;
    }
}
