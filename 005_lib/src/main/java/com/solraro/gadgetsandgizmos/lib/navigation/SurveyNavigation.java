/*
 * Static route checks against a WorldSurvey snapshot and fleet traffic; nothing is kept between
 * calls. clear sweeps a hull along a straight leg against terrain and against surveyed bodies the
 * vehicle does not own. cruiseTarget lifts a destination above terrain near the start. bypass
 * builds nine short detours, keeps those that pass reservedClear, pass clear on every leg, avoid
 * other vehicles' projected paths and stay within fuel range, and returns the cheapest.
 * refuelingDock picks the dock with the best combined detour and congestion score.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurvey;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Route checks against a world survey and the surrounding fleet traffic. */
public final class SurveyNavigation {
    private SurveyNavigation() {
    }

    /** Static terrain/hull sweep plus all non-owned surveyed bodies. */
    public static boolean clear(WorldSurvey survey, List<AABB> hull, Set<UUID> owned, Vec3 start, Vec3 end, double speed) {
        // A missing survey or an empty hull is reported as blocked, not clear.
        if (survey == null || hull == null || hull.isEmpty()) return false;
        Vec3 delta = end.subtract(start);
        // Two samples per block: a 3.2-block leg gives ceil(6.4) = 7 steps and 8 tested positions.
        int samples = Math.max(1, (int) Math.ceil(delta.length() * 2.0));
        // The 1024-step cap rejects legs longer than 512 blocks.
        if (samples > 1024) return false; // Refuse overly long sweeps.
        for (AABB local : hull) {
            // Ground height under the box at the start is the baseline for the climbing exception
            // below.
            double initialGround = survey.terrainHeight(local.move(start));
            for (int index = 0; index <= samples; index++) {
                AABB box = local.move(start.add(delta.scale(index / (double) samples)));
                double terrain = survey.terrainHeight(box);
                if (!Double.isFinite(terrain)) return false; // an unloaded sweep is not evidence of safety
                // A box bottom less than half a block above the terrain counts as too low.
                if (box.minY < terrain + .5) {
                    boolean rising = delta.y > 0.0;
                    // A low box passes only while the leg climbs, the terrain is no higher than at
                    // the start, and the box is not below its start height, which lets a grounded
                    // hull lift off. A NaN initialGround fails the comparison and blocks.
                    if (!rising || !(terrain <= initialGround) || !(box.minY >= local.minY + start.y)) return false;
                }
            }
        }
        List<DockTrafficGeometry.Obstacle> obstacles = new ArrayList<>();
        List<AABB> initialBounds = hull.stream().<AABB>map(box -> box.move(start)).toList();
        Vec3 direction = delta.normalize();
        // Predicts other bodies over the leg's travel time, capped at 3 and with speed at least 1:
        // a 12-block leg at speed 6 looks 2 ahead.
        double lookAhead = Math.min(3.0, delta.length() / Math.max(1.0, speed));
        for (WorldSurvey.Body body : survey.sublevels().values()) {
            if (owned.contains(body.id())) continue;
            // The predicted box covers both the current and the projected bounds, plus 1 block on
            // every side.
            AABB predicted = body.bounds().minmax(body.bounds().move(body.velocity().scale(lookAhead))).inflate(1.0);
            // Skip bodies the hull is moving away from, or that the swept path does not touch.
            if (delta.lengthSqr() > 1.0e-8 && SubLevelParticleOcclusion
                    .allowsOverlapDeparture(initialBounds, predicted, direction, delta.length())
                    && (SubLevelParticleOcclusion.allowsOverlapDeparture(initialBounds, body.bounds(), direction, delta.length())
                    || DockTrafficGeometry.sweptIntersection(start, end, hull, Vec3.ZERO, Vec3.ZERO,
                    List.of(body.bounds()), 0.0).isEmpty())) continue;
            obstacles.add(new DockTrafficGeometry.Obstacle(body.id(), List.of(predicted)));
        }
        // The final check tests the straight leg against every body that was kept.
        return DockTrafficGeometry.blocker(List.of(start, end), hull, obstacles) == null;
    }

    /** Raises the destination's height to clear the terrain along the first stretch of the way. */
    public static Vec3 cruiseTarget(WorldSurvey survey, Vec3 start, Vec3 destination, List<AABB> hull,
                                    double clearance, double releaseDistance) {
        Vec3 horizontal = new Vec3(destination.x - start.x, 0.0, destination.z - start.z);
        // With no clearance, or the destination within releaseDistance horizontally, the
        // destination is returned unchanged.
        if (clearance <= 0.0 || horizontal.length() <= releaseDistance) return destination;
        // Only the first stretch is sampled, at most 32 blocks and ending releaseDistance short of
        // the destination, every 2 blocks.
        double distance = Math.min(32.0, horizontal.length() - releaseDistance);
        Vec3 direction = horizontal.normalize();
        double altitude = destination.y;
        for (double along = 0.0; along <= distance; along += 2.0) {
            Vec3 point = start.add(direction.scale(along));
            for (AABB box : hull) {
                double ground = survey.terrainHeight(box.move(point));
                // Subtracting box.minY places the hull's lowest point clearance above the ground;
                // unlike clear, unloaded ground here is skipped, not treated as blocking.
                if (Double.isFinite(ground)) altitude = Math.max(altitude, ground + clearance - box.minY);
            }
        }
        // Only the height changes, and never below destination.y.
        return new Vec3(destination.x, altitude, destination.z);
    }

    /** Picks the cheapest clear detour around the straight path to the destination. */
    public static List<Vec3> bypass(WorldSurvey survey, TrafficCoordinator.Vehicle vehicle, FleetSnapshot.Telemetry telemetry, List<TrafficCoordinator.Vehicle> fleet) {
        // Uses a default minimum cruise height of 20.
        return bypass(survey, vehicle, telemetry, fleet, 20.0);
    }

    public static List<Vec3> bypass(WorldSurvey survey, TrafficCoordinator.Vehicle vehicle, FleetSnapshot.Telemetry telemetry, List<TrafficCoordinator.Vehicle> fleet,
                                    double minimumCruiseHeight) {
        // Uses no reservations.
        return bypass(survey, vehicle, telemetry, fleet, minimumCruiseHeight, List.of());
    }

    public static List<Vec3> bypass(WorldSurvey survey, TrafficCoordinator.Vehicle vehicle, FleetSnapshot.Telemetry telemetry,
                                    List<TrafficCoordinator.Vehicle> fleet, double minimumCruiseHeight,
                                    List<DockTrafficGeometry.Movement> reservations) {
        RouteTrafficPriority.Participant self = vehicle.participant();
        Vec3 start = self.position(), delta = telemetry.destination().subtract(start);
        // Targets under 2 blocks away get an empty list, the same result as when no detour
        // qualifies.
        if (delta.length() < 2.0) return List.of();
        // Each detour rejoins at most 32 blocks along the direct line.
        Vec3 ahead = delta.normalize().scale(Math.min(32.0, delta.length()));
        Vec3 side = new Vec3(-ahead.z, 0.0, ahead.x).normalize();
        // A purely vertical direction gives no horizontal perpendicular, so the x axis is used.
        if (side.lengthSqr() < .1) side = new Vec3(1.0, 0.0, 0.0);
        double width = Math.max(4.0, self.clearanceRadius() * 2.0 + 2.0);
        // The destination is flattened to the start height so the lift comes only from terrain,
        // with an 8-block release distance.
        double cruise = cruiseTarget(survey, start, new Vec3(telemetry.destination().x, start.y, telemetry.destination().z),
                self.hull(), minimumCruiseHeight, 8.0).y;
        List<List<Vec3>> candidates = new ArrayList<>();
        // Three scales times three offsets (left, right, up) give nine candidates, each going turn
        // point, nose point, then the rejoin point.
        for (double scale : new double[]{1.0, 2.0, 4.0})
            for (Vec3 offset : List.of(side.scale(width * scale), side.scale(-width * scale),
                    new Vec3(0.0, Math.max(4.0, self.verticalClearance() * 2.0 + 2.0) * scale, 0.0))) {
                Vec3 turn = start.add(offset), nose = start.add(ahead).add(offset);
                // Turn and nose points are raised to the cruise height but never lowered.
                candidates.add(List.of(new Vec3(turn.x, Math.max(turn.y, cruise), turn.z),
                        new Vec3(nose.x, Math.max(nose.y, cruise), nose.z), start.add(ahead)));
            }
        // Keep candidates clear of reservations, terrain, bodies and fleet traffic, then take the cheapest.
        return candidates.stream().filter(route -> {
            List<Vec3> swept = new ArrayList<>();
            swept.add(start);
            swept.addAll(route);
            // The reservation check covers the whole polyline from start, not each leg separately.
            if (!reservedClear(self.vehicleId(), swept, self.hull(), reservations)) return false;
            Vec3 from = start;
            double pathLength = 0.0;
            for (Vec3 point : route) {
                if (!clear(survey, self.hull(), telemetry.ownedBodies(), from, point, self.expectedSpeed()))
                    return false;
                // Other vehicles are projected three seconds along their current velocity.
                for (TrafficCoordinator.Vehicle other : fleet) {
                    if (other.participant().vehicleId().equals(self.vehicleId())) continue;
                    RouteTrafficPriority.Participant peer = other.participant();
                    List<Vec3> peerPath = List.of(peer.position(), peer.position().add(peer.velocity().scale(3.0)));
                    if (DockTrafficGeometry.routesConflict(List.of(from, point), self.hull(), peerPath, peer.hull()))
                        return false;
                }
                pathLength += from.distanceTo(point);
                from = point;
            }
            // Fuel must cover the detour plus the straight remainder from the rejoin point to the
            // destination.
            return telemetry.fuel().canReach(pathLength + from.distanceTo(telemetry.destination()), self.expectedSpeed());
        }).min(Comparator.comparingDouble(route -> {
            // The cost is distance to the turn point, plus turn point straight to the rejoin
            // point, plus 1.5 per block climbed, plus occupancy. For example 4 + 33 + 1.5 * 6
            // gives 46 before occupancy.
            double climb = Math.max(0.0, route.getFirst().y - start.y);
            return start.distanceTo(route.getFirst()) + route.getFirst().distanceTo(route.getLast()) + climb * 1.5
                    + RouteTrafficPriority.routeOccupancyCost(route,
                    fleet.stream().map(TrafficCoordinator.Vehicle::participant).toList(), self.clearanceRadius());
        })).orElse(List.of());
    }

    /**
     * Returns false when any reservation owned by someone else conflicts with the route; the
     * owner's own reservations and an empty list never block.
     */
    public static boolean reservedClear(UUID owner, List<Vec3> route, List<AABB> hull,
                                        List<DockTrafficGeometry.Movement> reservations) {
        for (DockTrafficGeometry.Movement reserved : reservations)
            if (!reserved.owner().equals(owner)
                    && DockTrafficGeometry.routesConflict(route, hull, reserved.controls(), reserved.hull()))
                return false;
        return true;
    }

    /** Reachable refuel dock with the lowest detour length and congestion cost. */
    public static FleetSnapshot.Dock refuelingDock(FleetSnapshot snapshot, UUID vehicleId) {
        FleetSnapshot.Telemetry telemetry = snapshot.telemetry().get(vehicleId);
        if (telemetry == null) return null;
        // Takes the planned speed from this vehicle's fleet entry, defaulting to 1 when it is
        // missing.
        double plannedSpeed = snapshot.vehicles().stream()
                .filter(vehicle -> vehicle.participant().vehicleId().equals(vehicleId))
                .mapToDouble(vehicle -> vehicle.participant().expectedSpeed()).findFirst().orElse(1.0);
        double speed = Math.max(1.0, Math.max(telemetry.speed(), plannedSpeed));
        return snapshot.docks().stream().filter(dock -> dock.capabilities().contains("refuel"))
                .filter(dock -> telemetry.refuelingDocks() == null || telemetry.refuelingDocks().contains(dock.id()))
                .filter(dock -> telemetry.fuel().canRefuel(telemetry.position().distanceTo(dock.position()), speed))
                .min(Comparator.comparingDouble(dock -> telemetry.position().distanceTo(dock.position())
                        + dock.position().distanceTo(telemetry.destination()) + dock.congestion() * speed * 10.0))
                .orElse(null);
    }
}
