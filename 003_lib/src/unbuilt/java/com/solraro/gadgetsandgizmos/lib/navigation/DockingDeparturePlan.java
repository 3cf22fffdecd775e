/*
 * Plans how a docked hull leaves along the dock's facing and onto the approach network, and checks
 * that space is clear. create picks the axis crossing nearest the requested arrival point and
 * takes that crossing's primary departing route. select scores every departing route at every
 * crossing by occupancy, traffic and detour cost, drops blocked ones, and returns the plan tied to
 * the chosen route. The plan keeps its frame and exit controls so it can be saved to a tag and
 * rebuilt later.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The clearance point is where the hull is considered out of the dock. The exit controls hold the
 * network route from there, without the tip.
 */
public record DockingDeparturePlan(Vec3 tip, Vec3 facing, Vec3 up, Vec3 clearancePoint, List<Vec3> exitControls) {
    public DockingDeparturePlan {
        exitControls = List.copyOf(exitControls);
    }

    public static DockingDeparturePlan create(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 arrival) {
        Vec3 axis = facing.normalize();
        // The arrival point is projected onto the facing and clamped to 1..64, the same clamp
        // DockingApproachPath uses.
        Vec3 clearance = tip.add(
                axis.scale(Math.max(1D, Math.min(64D, arrival.subtract(tip).dot(axis)))));
        SplinePathNetwork world = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Snap> crossings = new DockingApproachAxis(tip, facing, approach.distance())
                .intersections(world);
        // When several crossings exist, the one nearest the clearance point is kept.
        Optional<SplinePathNetwork.Snap> crossing = crossings.stream()
                .min(Comparator.comparingDouble(
                        snap -> snap.position().distanceToSqr(clearance)));
        // With no crossing, the plan keeps the projected clearance point and has no exit route.
        if (crossing.isEmpty()) return new DockingDeparturePlan(tip, axis, up, clearance, List.of());
        SplinePathNetwork.Snap selected = crossing.get();
        // Takes the primary departing route with no external target and no cost function.
        Optional<SplinePathNetwork.Route> route = SplinePathNetwork.selectPrimary(
                world.routesAt(selected, true, null), null, null);
        return new DockingDeparturePlan(
                tip, axis, up, selected.position(),
                route.map(SplinePathNetwork.Route::controls).orElse(List.of()));
    }

    public static Optional<DockingDeparturePlan> select(
            DockingApproachPath approach, Vec3 tip, Vec3 facing, Vec3 up, Vec3 arrival,
            List<AABB> hull,
            Collection<DockTrafficGeometry.Obstacle> obstacles,
            DockTrafficGeometry.Traffic traffic) {
        // Without a routable network there is nothing to score, so this falls back to create.
        if (!approach.configured())
            return Optional.of(create(approach, tip, facing, up, arrival));
        SplinePathNetwork world = approach.worldNetwork(tip, facing, up);
        List<SplinePathNetwork.Route> available = new ArrayList<>();
        Map<SplinePathNetwork.Route, DockingDeparturePlan> plans = new HashMap<>();
        for (SplinePathNetwork.Snap crossing :
                new DockingApproachAxis(tip, facing, approach.distance()).intersections(world)) {
            // Each departing route is scored by the sum of occupancy, traffic and detour costs for
            // the hull along its controls.
            for (SplinePathNetwork.Route route : world.routesAt(crossing, true, controls ->
                    DockTrafficGeometry.occupancyCost(controls, hull, obstacles)
                            + DockTrafficGeometry.trafficCost(controls, hull, traffic)
                            + DockTrafficGeometry.detourCost(world, controls))) {
                List<Vec3> controls = new ArrayList<>();
                controls.add(tip);
                controls.addAll(route.controls());
                // A route is checked from the tip, and any route that meets an obstacle is
                // skipped.
                if (DockTrafficGeometry.blocker(controls, hull, obstacles) != null) continue;
                SplinePathNetwork.Route candidate = new SplinePathNetwork.Route(
                        route.endpointId(), route.endpoint(), controls,
                        tip.distanceTo(crossing.position()) + route.length(),
                        Math.max(route.priority(),
                                DockingApproachLanes.laneIndex(world, crossing.pathId())));
                available.add(candidate);
                // Each candidate maps back to its plan, so the route selectRoute chooses can be
                // turned back into a plan. An empty result means no unblocked route was found.
                plans.put(candidate, new DockingDeparturePlan(
                        tip, facing.normalize(), up, crossing.position(), route.controls()));
            }
        }
        return DockTrafficGeometry.selectRoute(available, null, hull, traffic).map(plans::get);
    }

    /**
     * Each relative hull box is placed at the tip and at the clearance point, joined into one box
     * covering both, then grown by 1. A unit box with tip at the origin and clearance (0,0,10)
     * becomes -1..2 in x and y and -1..12 in z.
     */
    public List<AABB> clearanceBounds(List<AABB> relativeHull) {
        List<AABB> result = new ArrayList<>();
        for (AABB hull : relativeHull)
            result.add(hull.move(tip)
                    .minmax(hull.move(clearancePoint))
                    .inflate(1D));
        return List.copyOf(result);
    }

    /**
     * An empty ship list is never clear. Otherwise the result is clear only if no hull box
     * intersects any protected box.
     */
    public static boolean clear(List<AABB> ship, List<AABB> protectedBounds) {
        return !ship.isEmpty() && ship.stream()
                .noneMatch(hull -> protectedBounds.stream().anyMatch(hull::intersects));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // The frame is stored as four points in a fixed order: tip, facing, up, clearance. fromTag
        // depends on that order.
        tag.put(
                "Frame",
                WaypointSplineData.points(
                        List.of(tip, facing, up, clearancePoint)));
        tag.put("Exit", WaypointSplineData.points(exitControls));
        return tag;
    }

    public static DockingDeparturePlan fromTag(CompoundTag tag) {
        List<Vec3> frame = WaypointSplineData.readPoints(
                tag.getList("Frame", Tag.TAG_COMPOUND), 4);
        // Anything other than exactly four frame points is rejected. Exit controls are read up to
        // 131072 points.
        if (frame.size() != 4) throw new IllegalArgumentException("Invalid departure frame");
        return new DockingDeparturePlan(
                frame.get(0),
                frame.get(1),
                frame.get(2),
                frame.get(3),
                WaypointSplineData.readPoints(
                        tag.getList("Exit", Tag.TAG_COMPOUND), 131072));
    }
}
