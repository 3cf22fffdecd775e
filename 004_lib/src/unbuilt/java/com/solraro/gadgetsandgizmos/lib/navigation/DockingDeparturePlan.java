/*
 * Plans how a docked ship leaves along its facing axis: a clearance point on that axis where the
 * ship joins the approach network, then the route controls beyond it. create picks the axis
 * crossing nearest a fallback point without any obstacle test. Every select overload funnels into
 * the private select, which costs each route from each crossing, drops blocked ones, lets
 * DockTrafficGeometry.selectRoute choose and maps the chosen route back to its plan. The
 * reservation methods describe the space the ship claims while leaving, and departureBlocker tests
 * that space against obstacles and moving traffic.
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Departure of a docked ship along its tip axis into the approach network.
 *
 * @param clearancePoint point on the tip axis where the ship joins the exit route
 * @param exitControls route controls following {@link #clearancePoint()}
 */
public record DockingDeparturePlan(
    Vec3 tip,
    Vec3 facing,
    Vec3 up,
    Vec3 clearancePoint,
    List<Vec3> exitControls
) {
    /**
     * Copies exitControls into an unmodifiable list, so later changes to the caller's list do not
     * reach the plan; List.copyOf throws on a null list or a null element.
     */
    public DockingDeparturePlan {
        exitControls = List.copyOf(exitControls);
    }

    /**
     * Builds a plan through the approach-axis crossing nearest the fallback clearance point, or straight
     * along the axis when no crossing exists.
     */
    public static DockingDeparturePlan create(
        DockingApproachPath approach,
        Vec3 tip,
        Vec3 facing,
        Vec3 up,
        Vec3 arrivalTip
    ) {
        final var axis = facing.normalize();
        // The fallback distance is the arrival tip's offset projected onto the axis, clamped to
        // 1..64 blocks: an arrival tip 10 blocks behind the tip gives -10, raised to 1, and one
        // 100 blocks ahead gives 64.
        final var fallbackDistance = Math.max(1, Math.min(64,
            arrivalTip.subtract(tip).dot(axis)));
        final var fallback = tip.add(axis.scale(fallbackDistance));
        final var world = approach.worldNetwork(tip, facing, up);
        final var portals = new DockingApproachAxis(tip, facing, approach.distance())
            .intersections(world);
        // Among all crossings of the axis with the world network, keeps the one closest to the
        // fallback point by squared distance.
        final var portal = portals.stream()
            .min(java.util.Comparator.comparingDouble(candidate ->
                candidate.position().distanceToSqr(fallback)));
        // With no crossing the ship moves straight out to the fallback point and has no exit
        // controls; both branches store the normalized axis as facing.
        if (portal.isEmpty()) {
            return new DockingDeparturePlan(tip, axis, up, fallback, List.of());
        }

        final var selected = portal.get();
        // Takes the primary route from those leaving the chosen crossing; when there is none, the
        // plan ends at the crossing with empty exit controls.
        final var route = SplinePathNetwork.selectPrimary(
            world.routesAt(selected, true, null),
            null,
            null
        );
        return new DockingDeparturePlan(tip, axis, up,
            selected.position(), route.map(SplinePathNetwork.Route::controls).orElse(List.of()));
    }

    /** Selects the lowest-cost clear departure route starting at the tip. */
    public static Optional<DockingDeparturePlan> select(
        DockingApproachPath approach,
        Vec3 tip,
        Vec3 facing,
        Vec3 up,
        Vec3 arrivalTip,
        List<AABB> shipBoundsTipRelative,
        Collection<DockTrafficGeometry.Obstacle> blockers,
        DockTrafficGeometry.Traffic traffic
    ) {
        return select(
            approach, tip, facing, up, arrivalTip, tip, shipBoundsTipRelative, blockers, traffic
        );
    }

    /** Selects a route starting at {@code start}, with crossings and costs taken from the tip frame. */
    public static Optional<DockingDeparturePlan> select(
        DockingApproachPath approach,
        Vec3 costTip,
        Vec3 costFacing,
        Vec3 costUp,
        Vec3 arrivalTip,
        Vec3 start,
        List<AABB> shipBoundsTipRelative,
        Collection<DockTrafficGeometry.Obstacle> blockers,
        DockTrafficGeometry.Traffic traffic
    ) {
        // Zero braking acceleration selects the plain check in the private select: routes are
        // dropped only when static blockers lie on them, and traffic is left to the cost function
        // and to selectRoute.
        return select(approach, costTip, costFacing, costUp, arrivalTip, start,
            shipBoundsTipRelative, blockers, traffic, 0.0);
    }

    /**
     * Selects only routes whose departure reservation is clear of obstacles and of traffic within its
     * stopping distance.
     */
    public static Optional<DockingDeparturePlan> selectReady(
        DockingApproachPath approach,
        Vec3 costTip,
        Vec3 costFacing,
        Vec3 costUp,
        Vec3 arrivalTip,
        List<AABB> shipBoundsTipRelative,
        Collection<DockTrafficGeometry.Obstacle> blockers,
        DockTrafficGeometry.Traffic traffic,
        double brakingAcceleration
    ) {
        // Raises braking acceleration to at least 0.05, which guarantees the stopping-distance
        // branch in the private select; the start is the cost tip itself.
        return select(approach, costTip, costFacing, costUp, arrivalTip, costTip,
            shipBoundsTipRelative, blockers, traffic, Math.max(0.05, brakingAcceleration));
    }

    private static Optional<DockingDeparturePlan> select(
        DockingApproachPath approach,
        Vec3 costTip,
        Vec3 costFacing,
        Vec3 costUp,
        Vec3 arrivalTip,
        Vec3 start,
        List<AABB> shipBoundsTipRelative,
        Collection<DockTrafficGeometry.Obstacle> blockers,
        DockTrafficGeometry.Traffic traffic,
        double brakingAcceleration
    ) {
        // An approach that is not configured yields a plan from create that is always present and
        // never tested against blockers, with only its tip moved to start.
        if (!approach.configured()) {
            final var plan = create(approach, costTip, costFacing, costUp, arrivalTip);
            return Optional.of(new DockingDeparturePlan(start, plan.facing, plan.up,
                plan.clearancePoint, plan.exitControls));
        }
        final var world = approach.worldNetwork(costTip, costFacing, costUp);
        final List<SplinePathNetwork.Route> routes = new ArrayList<>();
        // Maps each scheduled route object handed to selectRoute back to the plan built for it, so
        // the returned Optional can be converted into a plan.
        final Map<SplinePathNetwork.Route, DockingDeparturePlan> plans = new HashMap<>();
        for (final var portal : new DockingApproachAxis(costTip, costFacing, approach.distance())
            .intersections(world)
        ) {
            // Each route out of a crossing is costed as hull occupancy against blockers plus
            // conflict with traffic plus detour within the network.
            for (final var route : world.routesAt(
                portal,
                true,
                controls -> DockTrafficGeometry.occupancyCost(controls, shipBoundsTipRelative, blockers)
                    + DockTrafficGeometry.trafficCost(controls, shipBoundsTipRelative, traffic)
                    + DockTrafficGeometry.detourCost(world, controls)
            )) {
                // Scheduled controls begin at start, so the blocker test and the chosen route also
                // cover the straight leg to the crossing; the plan's own exitControls leave it
                // out.
                final List<Vec3> worldControls = new ArrayList<>();
                worldControls.add(start);
                worldControls.addAll(route.controls());
                final var plan = new DockingDeparturePlan(start, costFacing.normalize(), costUp,
                    portal.position(), route.controls());
                // With positive braking, the whole reservation is tested against obstacles and
                // against each movement's stopping prefix; otherwise only static blockers along
                // start plus the route controls reject the route.
                if (brakingAcceleration > 0
                    ? plan.departureBlocker(
                        shipBoundsTipRelative, blockers, traffic, brakingAcceleration
                    ) != null
                    : DockTrafficGeometry.blocker(worldControls, shipBoundsTipRelative, blockers)
                        != null
                ) {
                    continue;
                }
                // The scheduled length adds the straight leg to the crossing, so a start 6 blocks
                // from the crossing and a 40-block route give 46; priority is raised to the lane
                // index of the crossing's path when that is higher.
                final var scheduled = new SplinePathNetwork.Route(
                    route.endpointId(),
                    route.endpoint(),
                    worldControls,
                    start.distanceTo(portal.position()) + route.length(),
                    Math.max(route.priority(),
                        DockingApproachLanes.laneIndex(world, portal.pathId()))
                );
                routes.add(scheduled);
                plans.put(scheduled, plan);
            }
        }
        // When braking was positive, traffic has already been checked route by route, so
        // selectRoute receives empty traffic; otherwise it receives the real traffic.
        return DockTrafficGeometry
            .selectRoute(routes, null, shipBoundsTipRelative,
                brakingAcceleration > 0 ? DockTrafficGeometry.Traffic.EMPTY : traffic)
            .map(plans::get);
    }

    /** Returns each hull box swept from the tip to the clearance point, inflated by one block. */
    public List<AABB> clearanceBounds(List<AABB> shipBoundsTipRelative) {
        // Each box is placed once at the tip and once at the clearance point, joined into one
        // enclosing box and grown one block on every side: a box spanning -1..1 on z with the
        // clearance point 10 blocks along z gives z from -2 to 12.
        final List<AABB> bounds = new ArrayList<>();
        for (final var local : shipBoundsTipRelative) {
            bounds.add(
                local.move(tip)
                    .minmax(local.move(clearancePoint))
                    .inflate(1)
            );
        }
        return List.copyOf(bounds);
    }

    /**
     * Returns the tip, the clearance point and an exit prefix at least twice the hull's largest extent
     * plus two blocks, and never shorter than eight blocks.
     */
    public List<Vec3> reservationControls(List<AABB> shipBoundsTipRelative) {
        // The sweep length starts at eight blocks and grows to twice the largest absolute box
        // coordinate on any axis plus two, so a hull reaching 5 blocks from the tip gives 12.
        var continuousSweep = 8d;
        for (final var local : shipBoundsTipRelative) {
            final var radius = Math.max(
                Math.max(Math.abs(local.minX), Math.abs(local.maxX)),
                Math.max(Math.max(Math.abs(local.minY), Math.abs(local.maxY)),
                    Math.max(Math.abs(local.minZ), Math.abs(local.maxZ)))
            );
            continuousSweep = Math.max(continuousSweep, radius * 2 + 2);
        }
        final List<Vec3> controls = new ArrayList<>(
            List.of(tip, clearancePoint)
        );
        // After the straight tip-to-clearance leg, only the first continuousSweep blocks of the
        // exit route are reserved.
        controls.addAll(DockTrafficGeometry.routePrefix(exitControls, continuousSweep));
        return List.copyOf(controls);
    }

    /** Returns the hull swept along the reservation controls. */
    public List<AABB> reservationBounds(List<AABB> shipBoundsTipRelative) {
        return DockTrafficGeometry.sweptBounds(
            reservationControls(shipBoundsTipRelative), shipBoundsTipRelative, 1
        );
    }

    /**
     * Returns the obstacle blocking the reservation, or the owner of the first movement whose stopping
     * prefix conflicts with it, or null when the exit is clear.
     */
    public UUID departureBlocker(
        List<AABB> shipBoundsTipRelative,
        Collection<DockTrafficGeometry.Obstacle> blockers,
        DockTrafficGeometry.Traffic traffic,
        double brakingAcceleration
    ) {
        // Static obstacles are checked first and take precedence over traffic; movements are then
        // tried in order, and the owner of the first conflicting one is returned.
        final var controls = reservationControls(shipBoundsTipRelative);
        final var holding = DockTrafficGeometry.blocker(
            controls, shipBoundsTipRelative, blockers
        );
        if (holding != null) return holding;
        for (final var movement : traffic.movements()) {
            // Stopping distance is half the speed plus speed squared over twice the braking
            // acceleration, which is floored at 0.05: speed 4 with acceleration 2 gives 2 + 16/4 =
            // 6.
            final var brakingDistance = movement.speed() * 0.5
                + movement.speed() * movement.speed()
                    / (2 * Math.max(0.05, brakingAcceleration));
            if (DockTrafficGeometry.routesConflict(
                controls,
                shipBoundsTipRelative,
                DockTrafficGeometry.routePrefix(
                    movement.controls(), brakingDistance
                ),
                movement.hull()
            )) return movement.owner();
        }
        return null;
    }

    public static boolean clear(List<AABB> shipBounds, List<AABB> blocked) {
        // An empty list of ship bounds counts as not clear, even when nothing is blocked.
        return !shipBounds.isEmpty() && shipBounds.stream().noneMatch(ship ->
            blocked.stream().anyMatch(ship::intersects)
        );
    }

    public CompoundTag toTag() {
        final var tag = new CompoundTag();
        // The frame order (tip, facing, up, clearance point) is the order fromTag reads back by
        // index.
        tag.put("Frame", WaypointSplineData.points(List.of(tip, facing, up, clearancePoint)));
        tag.put("Exit", WaypointSplineData.points(exitControls));
        return tag;
    }

    public static DockingDeparturePlan fromTag(CompoundTag tag) {
        final var frame = WaypointSplineData.readPoints(tag.getList("Frame", Tag.TAG_COMPOUND), 4);
        // Reads at most four frame points and rejects fewer; exit controls are capped at 131,072
        // points.
        if (frame.size() != 4) throw new IllegalArgumentException("Invalid departure frame");
        return new DockingDeparturePlan(
            frame.get(0), frame.get(1), frame.get(2), frame.get(3),
            WaypointSplineData.readPoints(tag.getList("Exit", Tag.TAG_COMPOUND), 131_072)
        );
    }
}
