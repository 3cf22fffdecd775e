/*
 * Plans how a docked craft backs out of its berth. A plan holds a clearance point on the approach
 * axis and the exit control points that continue from it onto a spline network. `create` builds
 * one plan from the primary route. The `select` variants instead collect every exit route at every
 * place where the approach axis meets the network. They drop blocked candidates and let
 * `DockTrafficGeometry.selectRoute` choose among the rest. Instance methods then turn a chosen
 * plan into sweep bounds, reservation control points and blocking checks, and `toTag`/`fromTag`
 * store it as NBT.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.navigation.SplinePathNetwork.Route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A departure clearance point and exit continuation from a berth. */
public record DockingDeparturePlan(Vec3 tip, Vec3 facing, Vec3 up, Vec3 clearancePoint,
        List<Vec3> exitControls) {
    /**
     * Copies the exit list so the plan cannot change after construction; `List.copyOf` throws on a
     * null list or null points.
     */
    public DockingDeparturePlan { exitControls = List.copyOf(exitControls); }

    /** True once the position lies at or past the clearance point along the facing axis, within the tolerance tube. */
    public boolean backoutReached(final Vec3 position, final double tolerance) {
        if (position == null) return false;
        // A NaN, infinite or negative tolerance becomes 0, so only points exactly on the axis at
        // or past the clearance point count.
        final double tube = Double.isFinite(tolerance) ? Math.max(0.0, tolerance) : 0.0;
        final Vec3 forward = facing.normalize();
        final Vec3 offset = position.subtract(clearancePoint);
        final double along = offset.dot(forward);
        // Splits the offset into the part along facing and the part across it. With tolerance 0.5,
        // a point 0.3 short of the clearance point and 0.2 off the axis gives along = -0.3 ≥ -0.5
        // and 0.04 ≤ 0.25, so it passes.
        return along >= -tube && offset.subtract(forward.scale(along)).lengthSqr() <= tube * tube;
    }

    public static DockingDeparturePlan create(DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 arrival) {
        Vec3 forward = facing.normalize();
        double along = arrival.subtract(tip).dot(forward);
        // The fallback clearance lies along facing at the arrival point's projected distance,
        // clamped to 1..256. An arrival 300 blocks ahead gives 256, and one behind the tip gives
        // 1.
        Vec3 clearance = tip.add(forward.scale(Math.max(1.0, Math.min(256.0, along))));
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Snap> hits =
                new DockingApproachAxis(tip, facing, approach.distance()).intersections(network);
        Optional<SplinePathNetwork.Snap> nearest =
                hits.stream().min(Comparator.comparingDouble(h -> h.position().distanceToSqr(clearance)));
        // When the axis meets no path, the plan keeps the projected clearance point and has no
        // exit controls.
        if (nearest.isEmpty()) return new DockingDeparturePlan(tip, forward, up, clearance, List.of());
        SplinePathNetwork.Snap hit = nearest.get();
        Optional<Route> exit = SplinePathNetwork.selectPrimary(
                approach.routesAt(tip, facing, up, hit, true, null), null, null);
        return new DockingDeparturePlan(tip, forward, up, hit.position(),
                exit.map(Route::controls).orElse(List.of()));
    }

    public static Optional<DockingDeparturePlan> select(DockingApproachPath approach, Vec3 tip, Vec3 facing,
            Vec3 up, Vec3 arrival, List<AABB> hull, Collection<DockTrafficGeometry.Obstacle> obstacles,
            DockTrafficGeometry.Traffic traffic) {
        // Uses the tip itself as the departure position.
        return select(approach, tip, facing, up, arrival, tip, hull, obstacles, traffic);
    }

    public static Optional<DockingDeparturePlan> select(DockingApproachPath approach, Vec3 tip, Vec3 facing,
            Vec3 up, Vec3 arrival, Vec3 departurePosition, List<AABB> hull,
            Collection<DockTrafficGeometry.Obstacle> obstacles, DockTrafficGeometry.Traffic traffic) {
        return select(approach, tip, facing, up, arrival, departurePosition, hull, obstacles, traffic, 0.0);
    }

    /** Requires each candidate's reservation to clear moving traffic's braking envelope. */
    public static Optional<DockingDeparturePlan> selectReady(DockingApproachPath approach, Vec3 tip, Vec3 facing,
            Vec3 up, Vec3 arrival, List<AABB> hull,
            Collection<DockTrafficGeometry.Obstacle> obstacles, DockTrafficGeometry.Traffic traffic,
            double brakingAcceleration) {
        // Braking acceleration is floored at 0.05 so it stays positive; a positive value is what
        // selects the traffic-aware check below.
        return select(approach, tip, facing, up, arrival, tip, hull, obstacles, traffic,
                Math.max(0.05, brakingAcceleration));
    }

    private static Optional<DockingDeparturePlan> select(DockingApproachPath approach, Vec3 tip, Vec3 facing,
            Vec3 up, Vec3 arrival, Vec3 departurePosition, List<AABB> hull,
            Collection<DockTrafficGeometry.Obstacle> obstacles, DockTrafficGeometry.Traffic traffic,
            double brakingAcceleration) {
        if (!approach.configured()) {
            // Without a configured approach there is no candidate search, and only the tip is
            // replaced by the actual departure position.
            DockingDeparturePlan plan = create(approach, tip, facing, up, arrival);
            return Optional.of(new DockingDeparturePlan(departurePosition, plan.facing(), plan.up(),
                    plan.clearancePoint(), plan.exitControls()));
        }
        SplinePathNetwork network = approach.worldNetwork(tip, facing, up);
        List<Route> routes = new ArrayList<>();
        Map<Route, DockingDeparturePlan> plans = new HashMap<>();
        for (SplinePathNetwork.Snap hit :
                new DockingApproachAxis(tip, facing, approach.distance()).intersections(network)) {
            for (Route exit : approach.routesAt(tip, facing, up, hit, true, isolated ->
                    DockTrafficGeometry.occupancyCost(isolated, hull, obstacles)
                            + DockTrafficGeometry.trafficCost(isolated, hull, traffic)
                            + DockTrafficGeometry.detourCost(network, isolated))) {
                List<Vec3> controls = new ArrayList<>();
                // The scored route starts at the departure position, but the plan keeps only the
                // exit controls; `reservationControls` adds the tip and clearance point back.
                controls.add(departurePosition);
                controls.addAll(exit.controls());
                DockingDeparturePlan plan = new DockingDeparturePlan(departurePosition,
                        facing.normalize(), up, hit.position(), exit.controls());
                // A positive braking value checks the reservation corridor and traffic braking
                // envelopes. Zero checks only static obstacles along the whole route.
                if (brakingAcceleration > 0.0
                        ? plan.departureBlocker(hull, obstacles, traffic, brakingAcceleration) != null
                        : DockTrafficGeometry.blocker(controls, hull, obstacles) != null)
                    continue;
                Route route = new Route(exit.endpointId(), exit.endpoint(), controls,
                        departurePosition.distanceTo(hit.position()) + exit.length(),
                        Math.max(exit.priority(), DockingApproachLanes.laneIndex(network, hit.pathId())));
                routes.add(route);
                // Each surviving route maps back to its plan, so the chosen route can be returned
                // as a plan.
                plans.put(route, plan);
            }
        }
        List<Route> unoccupied = routes.stream()
                .filter(route -> DockTrafficGeometry.blocker(route.controls(), hull, obstacles) == null).toList();
        // Routes free of obstacles along their full controls are preferred; if none are free, all
        // candidates are offered, so a result exists whenever any candidate survived the loop.
        return DockTrafficGeometry.selectRoute(unoccupied.isEmpty() ? routes : unoccupied, null, hull, traffic)
                .map(plans::get);
    }

    public List<AABB> clearanceBounds(List<AABB> relativeHull) {
        List<AABB> bounds = new ArrayList<>();
        for (AABB box : relativeHull) {
            // Each hull box is placed at both the tip and the clearance point, their union taken
            // and grown by 1 on every side.
            bounds.add(box.move(tip).minmax(box.move(clearancePoint)).inflate(1.0));
        }
        return List.copyOf(bounds);
    }

    public List<Vec3> reservationControls(List<AABB> relativeHull) {
        // The reserved exit length is at least 8, or twice the hull's largest absolute coordinate
        // plus 2. A box reaching 5 from the origin gives 12.
        double clear = 8.0;
        for (AABB box : relativeHull) {
            double extent = Math.max(Math.max(Math.abs(box.minX), Math.abs(box.maxX)),
                    Math.max(Math.max(Math.abs(box.minY), Math.abs(box.maxY)),
                            Math.max(Math.abs(box.minZ), Math.abs(box.maxZ))));
            clear = Math.max(clear, extent * 2.0 + 2.0);
        }
        List<Vec3> controls = new ArrayList<>(List.of(tip, clearancePoint));
        // Only the leading part of the exit, as cut by `routePrefix` at that length, is reserved
        // beyond the clearance point.
        controls.addAll(DockTrafficGeometry.routePrefix(exitControls, clear));
        return List.copyOf(controls);
    }

    public List<AABB> reservationBounds(List<AABB> relativeHull) {
        return DockTrafficGeometry.sweptBounds(reservationControls(relativeHull), relativeHull, 1.0);
    }

    public UUID departureBlocker(List<AABB> hull, Collection<DockTrafficGeometry.Obstacle> obstacles,
            DockTrafficGeometry.Traffic traffic, double brakingAcceleration) {
        List<Vec3> path = reservationControls(hull);
        // Static occupants are checked first and win over moving traffic.
        UUID owner = DockTrafficGeometry.blocker(path, hull, obstacles);
        if (owner != null) return owner;
        for (DockTrafficGeometry.Movement movement : traffic.movements()) {
            // Each mover's envelope is half a tick's travel plus its stopping distance v²/2a. At
            // speed 2 and acceleration 0.5 that is 1 + 4/1 = 5.
            double braking = movement.speed() * 0.5
                    + movement.speed() * movement.speed()
                    / (2.0 * Math.max(0.05, brakingAcceleration));
            if (DockTrafficGeometry.routesConflict(path, hull,
                    DockTrafficGeometry.routePrefix(movement.controls(), braking), movement.hull()))
                return movement.owner();
        }
        return null;
    }

    public static boolean clear(List<AABB> ship, List<AABB> protectedBounds) {
        // An empty ship is never clear; otherwise no ship box may touch any protected box.
        return !ship.isEmpty() && ship.stream().noneMatch(box -> protectedBounds.stream().anyMatch(box::intersects));
    }

    /** Checks that the swept exit route is clear of the occupied volumes. */
    public boolean exitClear(List<AABB> occupied, List<AABB> relativeHull) {
        // The occupied boxes act as a stationary hull placed at the origin. The check requires at
        // least two exit points and fails when either box list is empty.
        return !occupied.isEmpty() && !relativeHull.isEmpty() && exitControls.size() >= 2
                && !DockTrafficGeometry.routesConflict(exitControls, relativeHull, List.of(Vec3.ZERO), occupied);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // The frame order tip, facing, up, clearance is the order `fromTag` reads back.
        tag.put("Frame", WaypointSplineData.points(List.of(tip, facing, up, clearancePoint)));
        tag.put("Exit", WaypointSplineData.points(exitControls));
        return tag;
    }

    public static DockingDeparturePlan fromTag(CompoundTag tag) {
        // List type 10 is the NBT compound tag. Anything but exactly four frame points is rejected
        // rather than half-restored.
        List<Vec3> frame = WaypointSplineData.readPoints(tag.getList("Frame", 10), 4);
        if (frame.size() != 4) throw new IllegalArgumentException("Invalid departure frame");
        return new DockingDeparturePlan(frame.get(0), frame.get(1), frame.get(2), frame.get(3),
                WaypointSplineData.readPoints(tag.getList("Exit", 10), 131072));
    }
}
